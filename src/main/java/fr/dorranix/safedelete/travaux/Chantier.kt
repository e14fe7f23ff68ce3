package fr.dorranix.safedelete.travaux

import android.util.Log
import fr.dorranix.verrous.Pris
import fr.dorranix.verrous.Verrou

class Chantier<M>(
    private val voie: String,
    private val verrou: Verrou<M>,
) {
    /** L'état du travail courant ; écrit seulement sous le [verrou]. */
    @Volatile var etat: EtatDeTravail? = null
        private set

    /** Le travail déposé mais pas encore pris : un seul à la fois. */
    @Volatile private var enAttente: Travail? = null

    /** Le motif du dernier refus de réservation, effacé au prochain dépôt réussi. */
    @Volatile var refus: String? = null
        private set

    /** Ce que le travail en cours a réservé, rendu quand il cesse de vivre. */
    private var reservation: Reservations.Tenue? = null

    /** L'arrêt demandé au travail en cours, lu par son [Rapporteur]. */
    @Volatile private var arretDemande = false

    @Volatile var nom = ""
        private set

    @Volatile var avancement = ""
        private set

    @Volatile var echec: String? = null
        private set

    @Volatile var debutA = 0L
        private set

    @Volatile var finA = 0L
        private set

    @Volatile var observateur: ((String, Boolean) -> Unit)? = null

    @Volatile var observateurDuPorteur: ((String, Boolean) -> Unit)? = null

    @Volatile var apresChaqueTravail: (() -> Unit)? = null

    /** Le nom et l'état de fin du dernier travail terminé ; un nouveau dépôt ne les efface pas. */
    @Volatile var nomTermine = ""
        private set

    @Volatile var etatTermine: EtatDeTravail? = null
        private set

    /** Appelé une fois le travail de la voie fini et sa réservation rendue. */
    @Volatile private var quandLaVoieSeLibere: (() -> Unit)? = null

    fun setQuandLaVoieSeLibere(quand: (() -> Unit)?) {
        quandLaVoieSeLibere = quand
    }

    /** Exécute [bloc] sous le [verrou], avec une preuve valable le temps du bloc. */
    private fun <R> dansLeVerrou(bloc: (Pris<M>) -> R): R {
        val preuve = Pris.creer(verrou)
        return try {
            // The proof exists before the lock is taken and is marked dead in the finally, even if
            // the block throws, so a kept reference to it no longer passes exige() once the block
            // has ended.
            synchronized(verrou) { bloc(preuve) }
        } finally {
            preuve.invalider()
        }
    }

    /**
     * Fait avancer [etat] par [evenement] selon le [Cycle]. Sans transition
     * possible, rien ne change et on le journalise.
     *
     * Exige la preuve [verrouille] : à appeler depuis le bloc du [dansLeVerrou],
     * qui la fabrique.
     */
    private fun avancer(evenement: Evenement, verrouille: Pris<M>): Boolean {
        verrouille.exige()
        val depuis = etat
        val vers = depuis?.let { Cycle.avancer(it, evenement) }
        if (vers == null) {
            Log.i("safedelete", "[$voie] $evenement sans effet depuis $depuis")
            return false
        }
        etat = vers
        // The end is kept apart from etat and nom, which the next deposit overwrites.
        if (vers in Cycle.TERMINAUX) { nomTermine = nom; etatTermine = vers }
        return true
    }

    /** Vrai si un travail est déposé ou en cours, lu sous le [verrou]. */
    val enAttenteOuEnCours: Boolean
        get() = dansLeVerrou { enAttenteOuEnCoursSousVerrou(it) }

    val enCours: Boolean
        get() = etat == EtatDeTravail.EN_COURS

    /** Le nom du travail déposé ou en cours, sinon null. */
    val occupeePar: String?
        get() = synchronized(verrou) { if (enCours || enAttente != null) nom else null }

    /** Vrai si le chantier est occupé par le travail nommé. */
    fun porte(nomDuTravail: String): Boolean = occupeePar == nomDuTravail

    /** Appelle [apresChaqueTravail] en ignorant ses erreurs. */
    fun relancer() {
        runCatching { apresChaqueTravail?.invoke() }
    }

    /**
     * Dépose un travail : la réservation d'abord, puis l'emplacement, SOUS le
     * verrou que l'exécution tient aussi. Faux si le chantier est occupé ou si
     * la réservation est refusée.
     */
    fun deposer(travail: Travail): Boolean {
        // A quick refusal outside the lock; the reservation below is requested without holding it,
        // so poserSousVerrou checks again.
        if (enAttenteOuEnCours) return false
        val tentative = Reservations.demander(
            travail.besoin,
            Tenant(travail.nom),
        )
        val tenue = when (tentative) {
            is Tentative.PasMaintenant -> {
                refus = tentative.toString()
                Log.i("safedelete", "[$voie] « ${travail.nom} » attend : $refus")
                return false
            }

            is Tentative.Fait -> tentative.valeur
        }
        val pose = dansLeVerrou { poserSousVerrou(travail, tenue, it) }
        // Réservé mais jamais posé : la réservation est rendue.
        if (!pose) tenue.rendre()
        return pose
    }

    private fun poserSousVerrou(travail: Travail, tenue: Reservations.Tenue, verrouille: Pris<M>): Boolean {
        verrouille.exige()
        // Another deposer may have posed its work between the check above and here; returning
        // false lets the caller give back the reservation it just obtained.
        if (enAttenteOuEnCoursSousVerrou(verrouille)) return false
        refus = null
        reservation = tenue
        arretDemande = false
        // Setting the start state here is what leaves a terminal state, so a finished chantier
        // becomes busy again.
        etat = Cycle.DEPART
        enAttente = travail
        nom = travail.nom
        avancement = "Préparation…"
        return true
    }

    /** Le refus de réservation s'il y en a un, sinon le travail qui occupe. */
    val pourquoiPasMaintenant: String
        get() = refus?.let { "en attente de $it" }
            ?: "un travail est déjà en cours ($nom)"

    /**
     * Prend le travail déposé s'il y en a un et le fait avancer par
     * [Evenement.PRIS], sous le même verrou que [interrompre] : départ et
     * arrêt se décident sous le même verrou.
     */
    private fun prendre(): Prise? = dansLeVerrou { verrouille ->
        val t = enAttente ?: return@dansLeVerrou null
        // Clearing the slot under the lock means a second executer finds nothing and only runs its
        // apresCoup.
        enAttente = null
        avancer(Evenement.PRIS, verrouille)
        debutA = System.currentTimeMillis()
        Prise(t, reservation)
    }

    /**
     * Renonce au travail déposé avant qu'il soit pris : rien n'est lancé,
     * mais ce qui a été réservé pour lui se rend.
     */
    fun abandonner(motif: String) {
        val aRendre = dansLeVerrou { verrouille ->
            enAttente = null
            echec = motif
            avancer(Evenement.DEPART_REFUSE, verrouille)
            avancement = "$nom n'a pas démarré : $motif"
            finA = System.currentTimeMillis()
            val tenue = reservation
            reservation = null
            tenue
        }
        prevenir(fini = true)
        // The reservation is given back outside the lock, after the observers have seen the final
        // message.
        aRendre?.rendre()
        runCatching { quandLaVoieSeLibere?.invoke() }
    }

    /**
     * Lance le travail déposé (s'il y en a un). Une erreur du travail est
     * journalisée et notée dans [echec] ; dans tous les cas la réservation est
     * rendue, les observateurs prévenus et [apresCoup] appelé.
     */
    fun executer(apresCoup: () -> Unit) {
        val pris = prendre()
        // apresCoup is called even when nothing was deposited.
        if (pris == null) { apresCoup(); return }
        val t = pris.travail
        echec = null
        avancement = "Préparation…"
        prevenir(fini = false)
        // L'exécution vit SANS le verrou : elle dure, et interrompre doit
        // pouvoir venir la demander.
        val erreur = runCatching {
            val fin = t.executer(object : Rapporteur {
                override fun dire(quoi: String) {
                    avancement = quoi
                    prevenir(fini = false)
                }
                override val interrompu: Boolean get() = arretDemande
            })
            // ABOUTI wins over a stop request; otherwise a stop that was asked for gives
            // ARRET_HONORE rather than CORPS_ECOURTE.
            dansLeVerrou { verrouille ->
                avancer(
                    if (fin == FinDuCorps.ABOUTI) Evenement.FINI
                    else if (arretDemande) Evenement.ARRET_HONORE
                    else Evenement.CORPS_ECOURTE,
                    verrouille
                )
            }
        }.exceptionOrNull()
        try {
            if (erreur != null) {
                Log.e("safedelete", "[$voie] travail « ${t.nom} » en échec", erreur)
                // For example "IllegalStateException : disk full".
                echec = "${erreur.javaClass.simpleName} : ${erreur.message}"
                dansLeVerrou { avancer(Evenement.LEVEE, it) }
                // Les travaux longs ont pu effacer une partie, après contrôle ;
                // les autres n'ont rien effacé sans contrôle.
                avancement = nom + " : ÉCHEC (" + echec + "). " +
                    (if (voie == "travaux longs")
                        "Ce qui a été effacé l'a été après ses deux contrôles ; le reste est intact."
                     else "RIEN n'a été effacé sans contrôle.")
            }
        } finally {
            finA = System.currentTimeMillis()

            // On n'oublie la réservation que si c'est encore celle de ce travail.
            synchronized(verrou) {
                // Once the state went terminal, a new deposit may already have stored its own
                // reservation; identity comparison keeps that one.
                if (reservation === pris.tenue) reservation = null
            }
            prevenir(fini = true)
            pris.tenue?.rendre()

            // Wrapped so that an error in apresCoup cannot escape the finally or hide what
            // happened before it.
            runCatching { apresCoup() }
            runCatching { quandLaVoieSeLibere?.invoke() }
        }
    }

    /**
     * Demande l'arrêt propre du travail déposé ou en cours (s'il y en a un) ;
     * le corps le voit par [Rapporteur.interrompu].
     */
    fun interrompre() {
        dansLeVerrou { verrouille ->
            if (enAttenteOuEnCoursSousVerrou(verrouille)) {
                // Set before the transition and read by the Rapporteur without the lock, which is
                // why the field is volatile.
                arretDemande = true
                avancer(Evenement.ARRET_DEMANDE, verrouille)
            }
        }
    }

    private fun prevenir(fini: Boolean) {
        // L'observateur du porteur est prévenu AVANT l'observateur ; les
        // erreurs de l'un comme de l'autre sont ignorées.
        runCatching { observateurDuPorteur?.invoke(avancement, fini) }
        runCatching { observateur?.invoke(avancement, fini) }
    }

    /** Vrai si un travail est déposé ou en cours ; exige la preuve du [verrou]. */
    private fun enAttenteOuEnCoursSousVerrou(preuve: Pris<M>): Boolean {
        preuve.exige()
        // A null state means nothing was ever deposited, so the chantier counts as free.
        return etat.let { it != null && it !in Cycle.TERMINAUX }
    }

    private class Prise(
        val travail: Travail,
        val tenue: Reservations.Tenue?,
    )
}
