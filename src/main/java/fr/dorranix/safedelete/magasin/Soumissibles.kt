package fr.dorranix.safedelete.magasin

/**
 * Ceux de [identifiants] qui ne sont pas parmi [effacees] ; aucun si [identifiants] est
 * inconnu.
 */
internal fun soumissibles(identifiants: Set<Long>?, effacees: Set<Long>): Set<Long> {
    identifiants ?: return emptySet()
    // With nothing erased, the same set comes back, not a copy.
    if (effacees.isEmpty()) return identifiants
    // Keeps the order of identifiants.
    return identifiants.filterNotTo(LinkedHashSet()) { id -> id in effacees }
}
