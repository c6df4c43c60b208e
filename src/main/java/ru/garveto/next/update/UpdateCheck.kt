package ru.garveto.next.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Request
import ru.garveto.next.BuildConfig
import ru.garveto.next.GarvetoApp
import ru.garveto.next.R

/**
 * Self-update for the test build: polls a JSON manifest on the site that serves
 * the APK. The manifest carries the version and the APK's size and SHA-256; a
 * downloaded file whose size or digest doesn't match is never offered for install.
 */
object UpdateCheck {
    private const val UNIQUE = "next-update-check"
    private const val CHANNEL = "updates"
    private const val NOTIFICATION_ID = 7301

    private val json = Json { ignoreUnknownKeys = true }

    /** Enqueues the hourly background check plus an immediate one-shot. Safe to
     *  call repeatedly. */
    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Hourly background checks, only on a connected network; KEEP leaves an
        // already scheduled periodic job untouched.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<Worker>(1, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build(),
        )

        // REPLACE, not KEEP: every call enqueues a fresh one-shot check even if the
        // previous one already ran. It has its own unique name, so it can't cancel
        // the periodic checks.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "$UNIQUE-now", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<Worker>().setConstraints(constraints).build(),
        )
    }

    /**
     * Manual "check for updates". Forgets the last-notified version — a user who
     * asked explicitly wants an answer even if the same update was already
     * announced — then checks against the live manifest.
     * Returns true if a newer version was found.
     *
     * IO-dispatched because run() does blocking network and disk work.
     */
    suspend fun checkNow(context: Context): Boolean = withContext(Dispatchers.IO) {
        // apply() writes to disk asynchronously, but the in-memory value changes at once, so run()
        // below already sees the key removed.
        context.getSharedPreferences("update", Context.MODE_PRIVATE).edit().remove("notified").apply()
        run(context)
    }

    class Worker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result = try {
            run(applicationContext)
            Result.success()
        } catch (e: Exception) {
            // Silent by design: an offline or unreachable server just means no
            // update. Logged only so it's diagnosable on-device (adb logcat -s
            // NextUpdate). No retry: the hourly schedule is the retry.
            Log.w("NextUpdate", "check failed: ${e.javaClass.simpleName}: ${e.message?.take(200)}")
            // A failure still reports success, so WorkManager applies no backoff to the periodic
            // job.
            Result.success()
        }
    }

    /**
     * Returns true only when the published version is newer and its verified APK is on disk;
     * network, HTTP and mismatch failures throw instead. One check at a time, as the periodic,
     * one-shot and manual checks share the download files.
     */
    @Synchronized
    private fun run(context: Context): Boolean {
        // Reuse the app's OkHttp client with longer timeouts, since the check may
        // download a whole APK.
        val http = (context as GarvetoApp).graph.api.http
            .newBuilder()
            .callTimeout(10, TimeUnit.MINUTES)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        // Cache-bust query so a cached copy of the manifest is never served.
        val manifest = http.newCall(
            Request.Builder().url("$SITE/downloads/$MANIFEST_NAME?t=${System.currentTimeMillis()}").build(),
        ).execute().use { response ->
            if (!response.isSuccessful) error("manifest http ${response.code}")
            // Extra manifest fields are ignored, but a missing field makes decoding throw.
            json.decodeFromString<Manifest>(response.body!!.string())
        }

        val current = BuildConfig.VERSION_CODE
        Log.i("NextUpdate", "installed $current, published ${manifest.versionCode}")
        if (manifest.versionCode <= current) return false

        val prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE)
        val updatesDir = File(context.cacheDir, "update").apply { mkdirs() }
        // The version code is in the file name, so an APK cached for an older version never counts
        // as current for a newer manifest.
        val apk = File(updatesDir, "Garveto-Test-${manifest.versionCode}.apk")

        // Download unless the newest APK is already here and intact (size + digest).
        val upToDate = apk.length() == manifest.sizeBytes && sha256(apk) == manifest.sha256
        if (!upToDate) {
            // Reclaim space: drop every APK saved before, including superseded ones.
            updatesDir.listFiles()?.forEach { it.delete() }

            // Stream through a .part file and rename only after verification, so a
            // partial download is never taken for the finished APK.
            val part = File(updatesDir, "${apk.name}.part")
            http.newCall(
                Request.Builder().url("$SITE/downloads/Garveto-Test.apk?v=${manifest.versionCode}").build(),
            ).execute().use { response ->
                if (!response.isSuccessful) error("apk http ${response.code}")
                // The body streams straight to disk rather than being held in memory.
                part.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
            // Verify size and digest before accepting the download.
            if (part.length() != manifest.sizeBytes || sha256(part) != manifest.sha256) {
                part.delete()
                error("apk does not match manifest")
            }
            part.renameTo(apk)
        }
        // This version was already announced.
        if (prefs.getLong("notified", 0L) == manifest.versionCode) {
            return true
        }

        notify(context, manifest, apk)
        prefs.edit().putLong("notified", manifest.versionCode).apply()
        return true
    }

    /** The install prompt: a tap opens the system installer with the verified APK
     *  through a FileProvider content URI. */
    private fun notify(context: Context, m: Manifest, apk: File) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Обновления приложения", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // The authority must match the app's FileProvider declaration, and cacheDir/update must be
        // among its paths, or this throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        val install = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Android 12+ requires an explicit mutability flag on PendingIntents.
        val pending = PendingIntent.getActivity(
            context, 0, install, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The fixed ID means a newer announcement replaces an older one instead of stacking.
        nm.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("Вышло обновление Garveto Test")
                .setContentText("Нажмите, чтобы установить ${m.versionName}")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Lowercase hex, two digits per byte, 64 characters in all (a byte of -1 gives "ff"). The
        // manifest's sha256 must use the same form or every download is rejected.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    @Serializable
    data class Manifest(
        val versionCode: Long,
        val versionName: String,
        val packageName: String,
        val sha256: String,
        val sizeBytes: Long,
    )

    private val SITE = BuildConfig.API_ORIGIN
    private const val MANIFEST_NAME = "garveto-test-version.json"

}
