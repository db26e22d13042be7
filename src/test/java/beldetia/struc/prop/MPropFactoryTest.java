/*
 * Checks that MPropFactory turns typed text into property values and raises MolFormatException on
 * malformed numbers, wrong item counts and unknown type names.
 */
package beldetia.struc.prop;

import static org.junit.Assert.*;

import beldetia.formats.MolFormatException;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MPropFactoryTest {

    @Test
    public void typesValues() throws Exception {
        assertEquals(2.5, (Double) MPropFactory.createScalarXSD("float", " 2.5").getPropValue(), 0);
        // An integer value comes back as its text, not as a number.
        assertEquals("7", MPropFactory.createScalarXSD("integer", "7").getPropValue());
        // With -1 for both count and separator, items are split on whitespace, newlines included,
        // and surrounding blanks are ignored.
        assertArrayEquals(new double[] {1, 2}, (double[]) MPropFactory.createArrayXSD("float", " 1\n 2 ", -1, -1).getPropValue(), 0);
        assertArrayEquals(new double[] {1, 2}, (double[]) MPropFactory.createArrayXSD("double", "1, 2", 2, ',').getPropValue(), 0);
        assertEquals("a,b", MPropFactory.createArrayXSD("string", "a,b", 2, ',').getPropValue());
        assertEquals("x:y", MPropFactory.createScalar("string", "x:y").getPropValue());
        assertEquals(-3.0, (Double) MPropFactory.createScalar("double", "-3").getPropValue(), 0);
    }

    /**
     * Passes only when the call throws MolFormatException; a normal return reaches fail(), and any
     * other exception propagates and fails the test.
     */
    private static void assertFails(Callable c) throws Exception {
        try {
            c.call();
            fail();
        } catch (MolFormatException e) {
            // expected
        }
    }

    @Test
    public void rejectsBadText() throws Exception {
        assertFails(() -> MPropFactory.createScalarXSD("double", "1.2.3"));
        // Three items are required but only two are given.
        assertFails(() -> MPropFactory.createArrayXSD("double", "1 2", 3, -1));
        assertFails(() -> MPropFactory.createArrayXSD("double", "1;x", -1, ';'));
        assertFails(() -> MPropFactory.createScalar("double[]", "1 a"));
        // "integer" is accepted above, but "int" is not a known type name.
        assertFails(() -> MPropFactory.createScalar("int", "1"));
    }
}
