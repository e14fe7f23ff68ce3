package fr.dorranix.attestation

import java.util.concurrent.CancellationException

/**
 * Registre des avis, tenu en memoire et indexe par id.
 *
 * Generique, et volontairement ignorant de ce qui est atteste : un registre par sujet, chacun
 * rempli par son propre producteur d'avis.
 *
 * Chaque operation `deposer`/`retirer`/`elaguer` renvoie un [Mouvement] consolide, la persistance
 * et la diffusion via [quandCaChange] restant l'affaire de l'appelant.
 */
class Registre<A : Any> {

    /** Point de montage best-effort, appele par [publier]. */
    @Volatile var quandCaChange: ((Mouvement) -> Unit)? = null

    /**
     * Iteration follows first insertion. Redepositing an id keeps its place.
     */
    private val parId = linkedMapOf<String, Entree<A>>()

    private class Entree<A : Any>(val avis: A, val obtenuA: Long)

    val combien: Int get() = parId.size

    /** L'avis de cet element, s'il est connu. */
    fun de(id: String): A? = parId[id]?.avis

    fun tous(): List<A> = parId.values.map { it.avis }

    /** Les elements connus du registre. */
    fun connus(): Set<String> = parId.keys.toSet()

    /**
     * Garde les avis au moins aussi recents que ceux deja stockes (verification du sujet laissee a
     * l'appelant). Les ids deposes sont renvoyes dans le [Mouvement] consolide.
     */
    fun deposer(avis: List<Avis<A>>): Mouvement? {
        if (avis.isEmpty()) return null
        val ajoutes = mutableSetOf<String>()
        for (avis in avis) {
            val present = parId[avis.id]
            // Only a strictly older avis is skipped, so equal instants replace. For example, with
            // 100 stored, 100 replaces it and 99 is ignored. A duplicate id in one list applies in
            // turn.
            if (present != null && avis.obtenuA < present.obtenuA) continue
            parId[avis.id] = Entree(avis.avis, avis.obtenuA)
            ajoutes.add(avis.id)
        }
        // Returns null when nothing was kept, so the caller can skip publishing.
        return ajoutes.takeIf { it.isNotEmpty() }?.let { Mouvement.Depose(it) }
    }

    /** Depose des avis recus a un instant commun, renvoyant le changement consolide. */
    fun deposer(avis: List<Pair<String, A>>, instant: Long): Mouvement? =
        deposer(avis.map { (id, avis) -> Avis(id, avis, instant) })

    /** Retire ces elements du registre, renvoyant seulement ce qui existait et a disparu. */
    fun retirer(ids: Set<String>): Mouvement? {
        // The removal happens inside the filter, so only ids that were present are reported.
        val retires = ids
            .filter { parId.remove(it) != null }
            .toCollection(linkedSetOf())
        return retires.takeIf { it.isNotEmpty() }?.let { Mouvement.Retire(it) }
    }

    /** Retire les avis dont le sujet a disparu (connu par l'appelant). */
    fun elaguer(connus: Set<String>): Mouvement? =
        retirer(parId.keys.filterNot(connus::contains).toSet())

    /** Retire tous les avis. */
    fun vider(): Mouvement? {
        if (parId.isEmpty()) return null
        // The keys are copied before clear, because the live key view would empty with the map.
        val retires = parId.keys.toSet()
        parId.clear()
        return Mouvement.Retire(retires)
    }

    /** Elements dont l'avis est au moins aussi recent que [instant]. */
    fun obtenusDepuis(instant: Long): Set<String> =
        parId.filterValues { it.obtenuA >= instant }.keys.toSet()

    /**
     * Null when the registre is empty.
     */
    fun plusAncien(): Long? = parId.values.minOfOrNull(Entree<A>::obtenuA)

    fun plusRecent(): Long? = parId.values.maxOfOrNull(Entree<A>::obtenuA)

    /**
     * Notifie [quandCaChange] du mouvement. Les exceptions normales sont transformees en
     * [Result.failure]; les annulations et interruptions JVM restent propagées pour préserver
     * leur sémantique.
     */
    fun publier(mouvement: Mouvement?): Result<Unit> {
        if (mouvement == null) return Result.success(Unit)
        // Reading the volatile once means a concurrent reset cannot null it between the check and
        // the call.
        val callback = quandCaChange ?: return Result.success(Unit)
        return try {
            callback(mouvement)
            Result.success(Unit)
        } catch (cause: InterruptedException) {
            // Catching the exception clears the interrupt flag, so it is set again before
            // rethrowing.
            Thread.currentThread().interrupt()
            throw cause
        } catch (cause: CancellationException) {
            // CancellationException extends IllegalStateException, so it needs its own catch ahead
            // of Exception.
            throw cause
        } catch (cause: Exception) {
            // Errors are not caught and still propagate.
            Result.failure(cause)
        }
    }
}
