package fr.dorranix.verrous

/**
 * Quoi faire quand [fr.dorranix.verrous.Pris.exige] échoue, la preuve ne tenant plus sur le fil
 * appelant.
 *
 * @property severe l’écart lève une [IllegalStateException] plutôt que d’être seulement signalé
 *   par [alerte].
 * @property alerte signalement de l’écart quand [severe] est faux ; par défaut silencieux.
 */
class Conduite(
    val severe: Boolean = true,
    val alerte: (String, Throwable) -> Unit = { _, _ -> },
)
