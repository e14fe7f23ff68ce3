/*
 * Unit tests for Cle.de and Cle.composer. A real sum becomes algorithm:value with lowercase hex.
 * Empty or degenerate sums throw SommeDegeneree. Malformed values, unknown or upper-case names,
 * and separators inside values throw SommeMalFormee.
 */
package fr.dorranix.sommes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.security.MessageDigest

class CleTest {

    private fun sha256(octets: ByteArray) = Hachage.hex(MessageDigest.getInstance("SHA-256").digest(octets))

    @Test
    fun `de compose la cle d'une vraie somme`() {
        val somme = sha256("photo".toByteArray())
        // The input is upper case, yet the key holds the lowercase hex.
        assertEquals("sha256:$somme", Cle.de(mapOf("sha256" to somme.uppercase())))
    }

    @Test
    fun `de refuse les sommes degenerees et mal formees`() {
        assertThrows(SommeDegeneree::class.java) { Cle.de(emptyMap()) }
        // The digest of 4096 zero bytes counts as degenerate.
        assertThrows(SommeDegeneree::class.java) { Cle.de(mapOf("sha256" to sha256(ByteArray(4096)))) }
        assertThrows(SommeMalFormee::class.java) { Cle.de(mapOf("sha256" to "abc")) }
        assertThrows(SommeMalFormee::class.java) { Cle.de(mapOf("inconnu" to sha256(ByteArray(1)))) }
        assertThrows(SommeMalFormee::class.java) { Cle.de(mapOf("SHA256" to sha256(ByteArray(1)))) }
    }

    @Test
    fun `composer trie les sommes et refuse les separateurs`() {
        // Entries are sorted by name and joined as name:value with commas.
        assertEquals("a:1,b:2", Cle.composer(mapOf("b" to "2", "a" to "1")))
        assertThrows(SommeMalFormee::class.java) { Cle.composer(mapOf("a" to "1:2")) }
    }
}
