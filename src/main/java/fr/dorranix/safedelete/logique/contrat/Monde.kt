package fr.dorranix.safedelete.logique.contrat

/**
 * Le monde externe. Il ne sait répondre qu'à des questions.
 */
interface Monde {
    /**
     * The answer's type is set by the question: Relire yields an Empreinte.
     */
    fun <R> répondre(question: Question<R>): R
}
