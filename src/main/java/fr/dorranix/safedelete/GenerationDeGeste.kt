/*
 * Numbers gestures with an atomic counter, so only the most recently started one stays current.
 */
package fr.dorranix.safedelete

import java.util.concurrent.atomic.AtomicLong

class GenerationDeGeste {

    private val courante = AtomicLong(0)

    fun commencer(): Long = courante.incrementAndGet()

    fun estCourante(generation: Long): Boolean = courante.get() == generation
}
