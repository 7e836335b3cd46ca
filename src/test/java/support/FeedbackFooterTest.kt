/*
 * Checks the feedback footer's texts: the about text with the client id appended in beta, and
 * links and a made-in line chosen by the default locale and the platform instance.
 */
package support

import config.GameSpeed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import platform.Actor
import yo.core.options.ClientInfo
import java.util.Locale

class FeedbackFooterTest {
    private val locale = Locale.getDefault()
    private val platform = Actor.instance
    /**
     * Created once, yet its texts follow later changes of locale, platform and beta, so each is
     * computed when read.
     */
    private val footer = FeedbackFooter()

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        Actor.instance = platform
        GameSpeed.beta = false
    }

    @Test
    fun footerTextAddsClientIdInBeta() {
        assertEquals(Actor.instance.aboutText, footer.footerText)
        GameSpeed.beta = true
        assertEquals(Actor.instance.aboutText + "\n<br/>cid=" + ClientInfo.getClientId(), footer.footerText)
    }

    @Test
    fun linksAndMadeInLineFollowTheLocale() {
        Locale.setDefault(Locale.US)
        Actor.instance = Actor(true)
        assertTrue(footer.facebookLink.startsWith("Follow the project: <a href="))
        assertEquals("", footer.forumLink)
        assertEquals("Made in Russia with Love.", footer.madeInLine)

        Locale.setDefault(Locale("ru", "RU"))
        assertEquals("", footer.facebookLink)
        assertTrue(footer.forumLink.contains("<a href="))
        assertEquals("Сделано в России, с любовью.", footer.madeInLine)
        // Under the Russian locale, the platform instance alone decides whether the forum link
        // shows.
        Actor.instance = Actor(false)
        assertEquals("", footer.forumLink)
    }
}
