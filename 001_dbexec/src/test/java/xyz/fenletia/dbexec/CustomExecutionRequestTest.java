/*
 * Checks that CustomExecutionRequest.func throws IllegalArgumentException for each listed name:
 * one with an empty part, with two or four parts, with a trailing dot, or a blank.
 */
package xyz.fenletia.dbexec;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CustomExecutionRequestTest {

    @ParameterizedTest
    @ValueSource(strings = {"HR..CALC", "HR.PAY", "HR.PAY.CALC.X", "HR.PAY.CALC.", " "})
    void namesThatAreNotSchemaPkgRoutineAreRefused(String name) {
        assertThrows(IllegalArgumentException.class, () -> CustomExecutionRequest.func(name, null, null));
    }
}
