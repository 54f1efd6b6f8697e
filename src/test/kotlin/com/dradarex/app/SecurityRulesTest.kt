/*
 * Tests two pure rules with no Android or backend: SecurityUtils' password grading and how Gson
 * reads a plan's features into PlanDto.
 */
package com.dradarex.app

import com.dradarex.app.core.network.PlanDto
import com.dradarex.app.core.security.PasswordStrength
import com.dradarex.app.core.security.SecurityUtils
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

/** Pure rules the jobs rest on: password strength and the plan features' accepted shapes. */
class SecurityRulesTest {
    @Test fun passwordStrengthGrowsWithLengthAndCharacterClasses() {
        // Seven characters with all four classes stay WEAK, and so do eight lowercase letters.
        // Eight with upper, lower and digit give MEDIUM, and one symbol more gives STRONG.
        assertEquals(PasswordStrength.WEAK, SecurityUtils.evaluatePasswordStrength("Ab1#xyz"))        // short
        assertEquals(PasswordStrength.WEAK, SecurityUtils.evaluatePasswordStrength("abcdefgh"))
        assertEquals(PasswordStrength.MEDIUM, SecurityUtils.evaluatePasswordStrength("Abcdefg1"))
        assertEquals(PasswordStrength.STRONG, SecurityUtils.evaluatePasswordStrength("Abcdefg1#"))
        assertEquals(PasswordStrength.STRONG, SecurityUtils.evaluatePasswordStrength("abcdefghijk1#"))
    }

    @Test fun featuresAcceptStringsNumbersAndObjectsByLabelThenName() {
        val plan = Gson().fromJson(
            """{"features":["hd",4,{"label":"Priority"},{"label":null,"name":"offline"},{"id":7}]}""",
            PlanDto::class.java
        )
        // Numbers become text, an object gives its label or else its name, and an object with
        // neither stays as JSON.
        assertEquals(listOf("hd", "4", "Priority", "offline", """{"id":7}"""), plan.features)
        assertEquals(emptyList<String>(), Gson().fromJson("""{"features":"all"}""", PlanDto::class.java).features)
    }
}
