package fr.dorranix.safedelete.travaux

/**
 * Comment un corps de travail s'est achevé : allé au bout, ou écourté.
 */
enum class FinDuCorps { ABOUTI, ECOURTE }
