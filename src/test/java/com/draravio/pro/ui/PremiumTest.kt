/*
 * Checks the premium key form: the button stays disabled for blank input, an unknown key is
 * refused with a message and premium stays off, and Ver planos opens the plans page in the
 * browser.
 */
package com.draravio.pro.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.draravio.pro.license.License
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PremiumTest : AppTest() {
    @Test fun keyRefusedBlankDisabledPlansOpen() {
        launch(); tab("Premium")
        ui.onNodeWithText("Ativar Premium").assertIsNotEnabled()
        // Spaces alone still count as blank.
        type("  ")
        ui.onNodeWithText("Ativar Premium").assertIsNotEnabled()
        type("abcd-1234-efgh-5678")
        ui.onNodeWithText("Ativar Premium").assertIsEnabled()
        click("Ativar Premium")
        see("Chave não encontrada. Confira se digitou a chave exatamente como a recebeu.")
        assertFalse(License.status.value.premium)
        click("Ver planos")
        assertEquals("https://product-site.example/#planos", browse().single())
    }
}
