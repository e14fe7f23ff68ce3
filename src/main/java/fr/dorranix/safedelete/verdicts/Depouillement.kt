package fr.dorranix.safedelete.verdicts

import fr.dorranix.safedelete.modele.Media

/**
 * Each refused media carries its reason, such as « sans_condensat », « sans_verdict » or the
 * response's motif.
 */
internal class Depouillement(val gardees: List<Media>, val refusees: List<Pair<Media, String>>) {}
