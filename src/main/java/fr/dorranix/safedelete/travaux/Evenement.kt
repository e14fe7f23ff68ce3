/*
 * Lists the observable stages a background job can pass through, as plain constants carrying no
 * data.
 */
package fr.dorranix.safedelete.travaux

/**
 * Les passages observables d'un travail.
 */
enum class Evenement {
    PRIS,

    DEPART_REFUSE,

    ARRET_DEMANDE,

    ARRET_HONORE,

    VERROUS_REFUSES,

    ANNONCE_DE_VERROU,

    ABANDON,

    FINI,

    CORPS_ECOURTE,

    LEVEE,
}
