package com.torvenix.app

import android.Manifest
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OnboardingTest : AppTest() {

    @Test fun onboardingOpensOnceAfterSignInAndWalksThePermissions() {
        signIn()
        val mainController = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup()
        val intent = mainController.get().started()!!
        assertEquals(OnboardingActivity::class.java.name, intent.component!!.className)
        val page = launch(OnboardingActivity::class.java, intent)
        val box = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertTrue((box.getChildAt(0) as TextView).text.contains("麦克风（上传语音/音频给 AI）"))
        (box.getChildAt(1) as Button).performClick()
        val asked = mutableListOf<String>()
        while (!page.isFinishing && asked.size < 10) {
            val p = shadowOf(page).lastRequestedPermission.requestedPermissions.single()
            asked += p
            answerPermissions(page, grant = p != Manifest.permission.CAMERA)
        }
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO), asked)
        assertTrue(page.isFinishing)
        assertTrue(app.getSharedPreferences("oevu_onboarding", 0).getBoolean("done", false))
        while (mainController.get().started() != null) continue
        mainController.pause().resume()
        assertNull(mainController.get().started())
    }
}
