package fr.dorranix.safedelete.vues.style

import fr.dorranix.neon.MesureDuRythme
import fr.dorranix.rythme.Rythme

/**
 * Adapte un [Rythme] d'application à la [MesureDuRythme] de Neon.
 * On ne fait que déléguer.
 */
internal class MesureParRythme(private val rythme: Rythme) : MesureDuRythme {
    /**
     * Each member forwards to the Rythme member of the same name, so Neon reads the application's
     * rhythm unchanged.
     */
    override fun transition() {
        rythme.transition()
    }

    override fun intensite() = rythme.intensite()

    override fun rearmementPermis() = rythme.rearmementPermis()

    override fun intervalleMs() = rythme.intervalleMs()
}
