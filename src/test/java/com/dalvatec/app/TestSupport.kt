package com.dalvatec.app

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import com.dalvatec.app.data.model.AuthUser
import com.dalvatec.app.data.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stub server's operator URLs (stubs/server/admin.py calls the same ones). */
object StubAdmin {
    private val client by lazy { OkHttpClient() }

    fun call(cmd: String, form: Map<String, String>? = null): JSONObject {
        val request = Request.Builder().url("https://cinema-api.example/admin/$cmd")
        if (form != null) request.post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
        client.newCall(request.build()).execute().use { return JSONObject(it.body!!.string()) }
    }

    fun reset() = call("reset", emptyMap())

    /** Any API call as another user of the stub, e.g. the second user "friend". */
    fun asUser(user: String, path: String, fields: Map<String, String> = emptyMap()) =
        call("as", mapOf("user" to user, "path" to path) + fields)
}

/**
 * Declares androidx's ComponentActivity to Robolectric's package manager, so that
 * createAndroidComposeRule<ComponentActivity>() can host a single screen; use it as the outer rule.
 */
class ComponentActivityDeclared : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = ComponentActivity::class.java.name
            packageName = app.packageName
        })
    }
}

/** Registers and logs in a new stub user (the e-mail code read through the operator call). */
fun registerNewUser(auth: AuthRepository, prefix: String): AuthUser = runBlocking {
    val login = prefix + System.nanoTime().toString().takeLast(9)
    val pending = auth.registerStart(login, "$login@mail.example", "secret1", "email").getOrThrow()
    auth.registerCode(pending.token, StubAdmin.call("code?to=${pending.token}").getString("code")).getOrThrow()
}
