/*
 * Both entry points check WRITE_EXTERNAL_STORAGE first. When the permission is missing they only
 * request it and return, so the caller must start the download again from the permission result.
 * The update path keeps its file name and description in fields so that the later downloadFile
 * call can use them. The WebView path keeps nothing, so its arguments must be passed again.
 */
package it.privodex.network

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Downloads into Downloads through the system DownloadManager, once storage may be written: the
 * app's update (permission request 1) and the site's files (permission request 2).
 */
object FileDownloader {
    /**
     * Set by checkPermissionExternalStorage and read by downloadFile. Both are empty until the
     * first call.
     */
    private var fileName = ""
    private var description = ""

    fun checkPermissionExternalStorage(activity: Activity, fileName: String, description: String, url: String) {
        this.fileName = fileName
        this.description = description
        // Request code 1 tells the permission result that this was the app's own download.
        if (canWrite(activity)) downloadFile(url, activity) else requestWrite(activity, 1)
    }

    fun checkPermissionExternalStorageDownloadWebview(activity: Activity, mimeType: String, userAgent: String, contentDisposition: String, url: String) {
        // Request code 2 marks a download started by the site.
        if (canWrite(activity)) downloadFileFromWebView(activity, mimeType, userAgent, contentDisposition, url) else requestWrite(activity, 2)
    }

    fun downloadFile(url: String, activity: Activity) {
        // Uses the name and description stored by the last checkPermissionExternalStorage call.
        enqueue(activity, DownloadManager.Request(Uri.parse(url)).setDescription(description), fileName)
    }

    fun downloadFileFromWebView(activity: Activity, mimeType: String, userAgent: String, contentDisposition: String, url: String) {
        // Sends the WebView's cookies for this url and its user agent, so the server sees the same
        // session as the page.
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(mimeType)
            .addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
            .addRequestHeader("User-Agent", userAgent)
        // The name is guessed from Content-Disposition, the mime type and the url. For example,
        // attachment; filename="scontrino.pdf" gives scontrino.pdf.
        enqueue(activity, request, URLUtil.guessFileName(url, contentDisposition, mimeType))
    }

    private fun enqueue(activity: Activity, request: DownloadManager.Request, fileName: String) {
        // The same name serves as the notification title and as the saved file name. The
        // notification stays after the download completes.
        request.setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    private fun canWrite(activity: Activity) =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    private fun requestWrite(activity: Activity, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
}
