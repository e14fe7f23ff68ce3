package fr.dorranix.attestation

import java.util.Collections

/**
 * Un changement du registre : ce qui s'est ajoute (par cle) ou retire, le tout consolide. Un
 * remplacement n'est jamais expose, il se resume a un ajout de la meme cle.
 */
sealed interface Mouvement {
    class Depose(ids: Set<String>) : Mouvement {
        /**
         * The copy keeps the caller's order, and later changes to the caller's set are not seen.
         */
        val ids: Set<String> = Collections.unmodifiableSet(LinkedHashSet(ids))
    }

    class Retire(ids: Set<String>) : Mouvement {
        val ids: Set<String> = Collections.unmodifiableSet(LinkedHashSet(ids))
    }
}
