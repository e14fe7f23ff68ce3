package fr.dorranix.ordonnanceur

import java.util.concurrent.CancellationException

/** Toute exception ordinaire devient un échec ; l'interruption et l'annulation repartent telles quelles. */
private inline fun <T> capturerExceptionOrdinaire(bloc: () -> T): Result<T> = try {
    Result.success(bloc())
} catch (interrompu: InterruptedException) {
    // Sets the interrupt flag again before rethrowing, since catching the exception cleared it.
    Thread.currentThread().interrupt()
    throw interrompu
} catch (annulation: CancellationException) {
    // A cancellation is not counted as a failure.
    throw annulation
} catch (ordinaire: Exception) {
    // Only Exception is caught, so an Error always propagates.
    Result.failure(ordinaire)
}

/**
 * Dit si cette erreur est ordinaire : une exception qui n'est ni une interruption ni une annulation.
 */
internal fun Throwable.estOrdinaire(): Boolean =
    this is Exception && this !is InterruptedException && this !is CancellationException
