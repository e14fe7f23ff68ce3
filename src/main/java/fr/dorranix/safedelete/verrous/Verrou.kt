/*
 * Holds a single public name; the type parameter M is not used by any member, so it only
 * distinguishes the types.
 */
package fr.dorranix.safedelete.verrous

/**
 * Two instances with the same nom are still unequal, since this plain class keeps identity-based
 * equals.
 */
public class Verrou<M> (
  public val nom: String
 )
