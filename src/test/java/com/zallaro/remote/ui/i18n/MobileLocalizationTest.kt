/*
 * Checks mobileString and localizeUiText under a zh-rCN Robolectric locale, so AppLanguage.SYSTEM
 * resolves to the Simplified Chinese texts. mobileString looks texts up by key, fills placeholders
 * from extra arguments and throws IllegalArgumentException on an unknown key. localizeUiText takes
 * Chinese source text, matched whole or through a template, and returns unknown text unchanged.
 */
package com.zallaro.remote.ui.i18n

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.data.settings.AppLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN", application = Application::class)
class MobileLocalizationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun keysFollowTheChosenLanguage() {
        assertEquals("登录", mobileString(context, AppLanguage.SYSTEM, "login.action"))
        assertEquals("Sign in", mobileString(context, AppLanguage.ENGLISH, "login.action"))
        // Every other offered language reads its own texts, not the default Chinese ones.
        mapOf(
            AppLanguage.SIMPLIFIED_CHINESE to "登录", AppLanguage.TRADITIONAL_CHINESE to "登入", AppLanguage.JAPANESE to "ログイン",
            AppLanguage.KHMER to "ចូល", AppLanguage.LAO to "ເຂົ້າສູ່ລະບົບ", AppLanguage.INDONESIAN to "Masuk",
            AppLanguage.MALAY to "Log masuk", AppLanguage.MYANMAR to "အကောင့်ဝင်ရန်", AppLanguage.THAI to "ลงชื่อเข้าใช้",
            AppLanguage.VIETNAMESE to "Đăng nhập", AppLanguage.FILIPINO to "Mag-sign in",
        ).forEach { (language, text) -> assertEquals(language.name, text, mobileString(context, language, "login.action")) }
        // The trailing argument a.png fills the placeholder of this key.
        assertEquals("[图片: a.png]", mobileString(context, AppLanguage.SYSTEM, "source.472e295337f0", "a.png"))
        assertThrows(IllegalArgumentException::class.java) {
            mobileString(context, AppLanguage.SYSTEM, "no.such.key")
        }
    }

    @Test
    fun sourceTextsAreLocalisedExactlyOrThroughTemplates() {
        assertEquals("取消", localizeUiText(context, AppLanguage.SYSTEM, "取消"))
        assertEquals("Cancel", localizeUiText(context, AppLanguage.ENGLISH, "取消"))
        // Translated through a template: the file name inside the brackets carries over unchanged
        // into the English text.
        assertEquals("[Image: a.png]", localizeUiText(context, AppLanguage.ENGLISH, "[图片: a.png]"))
        // Text with no entry comes back as given, not as an error.
        assertEquals("not a source text", localizeUiText(context, AppLanguage.ENGLISH, "not a source text"))
    }
}
