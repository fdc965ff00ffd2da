/*
 * Lets a caller pick a document, or name a content Uri, and get a private copy of it in app
 * storage, with the result or failure passed to callbacks. pickFileKotlin stores its two callbacks
 * in the object's shared fields and starts FilePickerActivity. completePick and cancelPick each
 * take and clear those callbacks before invoking one, so a stored pick is settled at most once.
 * copyUriToAppDocKotlin skips the picker and copies on the caller's thread. Both routes end in
 * copyUriToAppDocBlocking, which names, places and writes the copy, and rejects an empty result.
 */
package uts.sdk.modules.daltetraAppFile

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.concurrent.thread

/**
 * 文件复制原生工具类：打开文件选择页，并将选中的内容 Uri 复制到应用目录。
 */
object FileCopyNative {

	data class CopyResult(
		val path: String,
		val name: String,
		val size: Long,
		val mimeType: String? = null
	)

	data class CopyFail(
		val errCode: Int,
		val errMsg: String
	)

	/**
	 * Set by pickFileKotlin and cleared by completePick or cancelPick; a second pick before the
	 * first settles overwrites the earlier callbacks, which then never fire.
	 */
	private var pendingResolve: ((CopyResult) -> Unit)? = null
	private var pendingReject: ((CopyFail) -> Unit)? = null

	fun pickFileKotlin(
		mimeType: String,
		destDirAbsolute: String?,
		onSuccess: (CopyResult) -> Unit,
		onFail: (CopyFail) -> Unit
	) {
		try {
			val activity = UTSAndroid.getUniActivity()
			if (activity == null) {
				onFail(CopyFail(101, "Activity is not available"))
				return
			}
			// The callbacks are stored before startActivity, and the catch clears them, so a
			// failed launch leaves nothing pending.
			pendingResolve = onSuccess
			pendingReject = onFail
			val intent = Intent(activity, FilePickerActivity::class.java).apply {
				putExtra(FilePickerActivity.EXTRA_MIME_TYPE, if (mimeType.isBlank()) "*/*" else mimeType)
				if (!destDirAbsolute.isNullOrBlank()) {
					putExtra(FilePickerActivity.EXTRA_DEST_DIR, destDirAbsolute)
				}
			}
			activity.startActivity(intent)
		} catch (error: Exception) {
			clearCallbacks()
			onFail(CopyFail(999, error.message ?: "Failed to open file picker"))
		}
	}

	fun copyUriToAppDocKotlin(
		uriString: String,
		destDirAbsolute: String?,
		onSuccess: (CopyResult) -> Unit,
		onFail: (CopyFail) -> Unit
	) {
		try {
			// Prefers the current activity and falls back to the application context; either
			// supplies the ContentResolver the copy needs.
			val context: Context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()
				?: run {
					onFail(CopyFail(101, "Context is not available"))
					return
				}
			val uri = Uri.parse(uriString)
			// The copy runs on the calling thread, so onSuccess fires only after the file is
			// written; an exception thrown by onSuccess itself also lands in the catch and is
			// reported as 999.
			onSuccess(copyUriToAppDocBlocking(context, uri, destDirAbsolute))
		} catch (error: Exception) {
			onFail(CopyFail(999, error.message ?: "Failed to read selected file"))
		}
	}

	fun completePick(activity: Activity, resultCode: Int, data: Intent?, destDirAbsolute: String?) {
		// Callbacks go into locals and are cleared before the worker starts, so a repeated
		// completePick or cancelPick finds nothing to settle; both callbacks are then invoked on
		// the worker thread.
		val resolve = pendingResolve
		val reject = pendingReject
		clearCallbacks()
		// The copy runs on a worker thread, so a large or slow file does not hold up the UI thread.
		thread {
			try {
				// A non-OK result or a missing Intent is reported as cancellation (106), OK
				// without a data Uri as 103, and any copy exception as 104.
				if (resultCode == Activity.RESULT_OK && data != null) {
					val uri = data.data
					if (uri == null) {
						reject?.invoke(CopyFail(103, "No file selected"))
						return@thread
					}
					val result = copyUriToAppDocBlocking(activity, uri, destDirAbsolute)
					resolve?.invoke(result)
				} else {
					reject?.invoke(CopyFail(106, "User cancelled"))
				}
			} catch (error: Exception) {
				reject?.invoke(CopyFail(104, error.message ?: "Selected file is empty or could not be read"))
			}
		}
	}

	fun cancelPick(fail: CopyFail) {
		val reject = pendingReject
		clearCallbacks()
		reject?.invoke(fail)
	}

	fun buildPickIntent(mimeType: String): Intent {
		val safeMime = if (mimeType.isBlank()) "*/*" else mimeType
		return Intent(Intent.ACTION_GET_CONTENT).apply {
			addCategory(Intent.CATEGORY_OPENABLE)
			type = safeMime
			addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			if (safeMime == "*/*") {
				putExtra(
					Intent.EXTRA_MIME_TYPES,
					arrayOf(
						"image/*",
						"application/pdf",
						"application/msword",
						"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
						"application/vnd.ms-excel",
						"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
						"text/plain"
					)
				)
			}
		}
	}

	@JvmStatic
	@Throws(IOException::class)
	fun copyUriToAppDocBlocking(
		context: Context,
		uri: Uri,
		destDirAbsolute: String?
	): CopyResult {
		val resolver = context.contentResolver
		// This timestamp name is kept when the provider gives no row, no DISPLAY_NAME column, or a
		// null or blank name.
		var fileName = "file_${System.currentTimeMillis()}"
		val mimeType = resolver.getType(uri)
		resolver.query(uri, null, null, null, null)?.use { cursor ->
			if (cursor.moveToFirst()) {
				val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
				if (idx >= 0) {
					cursor.getString(idx)?.takeIf { it.isNotBlank() }?.let { fileName = it }
				}
			}
		}
		// For example, "a/b:c" becomes "a_b_c", and a dotless "scan" with type "image/png" becomes
		// "scan.png".
		fileName = sanitizeFileName(fileName)
		fileName = ensureFileNameWithExtension(fileName, mimeType)
		val dirFile = if (!destDirAbsolute.isNullOrBlank()) {
			File(destDirAbsolute)
		} else {
			File(context.filesDir, "choose_file")
		}
		if (!dirFile.exists()) {
			dirFile.mkdirs()
		}
		var destFile = File(dirFile, fileName)
		// Only one retry is made on a clash: "photo.jpg" becomes "photo_<ms>.jpg", and that new
		// name is not checked again.
		if (destFile.exists()) {
			destFile = File(dirFile, withTimestamp(fileName))
		}
		val copiedByWriter = copyUriToFile(resolver, uri, destFile)
		val sizeOnDisk = destFile.length()
		// The size on disk is preferred; the byte count reported by the copy is only a fallback.
		val finalSize = when {
			sizeOnDisk > 0L -> sizeOnDisk
			copiedByWriter > 0L -> copiedByWriter
			else -> 0L
		}
		if (!destFile.exists() || finalSize <= 0L) {
			destFile.delete()
			throw IllegalStateException("Selected file is empty or could not be read")
		}
		return CopyResult(
			path = if (destDirAbsolute.isNullOrBlank()) "_doc/choose_file/${destFile.name}" else destFile.absolutePath,
			name = destFile.name,
			size = finalSize,
			mimeType = mimeType
		)
	}

	private fun writeStream(
		destFile: File,
		open: () -> InputStream?
	): Long {
		// A null stream becomes an exception, so copyUriToFile records it and moves on to the next
		// reader.
		val input = open() ?: throw IllegalStateException("Unable to open selected file")
		return input.use { stream ->
			FileOutputStream(destFile).use { output ->
				val copied = stream.copyTo(output)
				output.flush()
				copied
			}
		}
	}

	// 依次尝试输入流、文件描述符、资源文件描述符三种读取方式，取第一个成功写入非空内容的结果
	private fun copyUriToFile(resolver: ContentResolver, uri: Uri, destFile: File): Long {
		val readers = listOf<() -> Long>(
			{ writeStream(destFile) { resolver.openInputStream(uri) } },
			{
				val pfd = resolver.openFileDescriptor(uri, "r")
					?: throw IllegalStateException("Unable to open file descriptor")
				pfd.use { descriptor ->
					FileInputStream(descriptor.fileDescriptor).use { stream ->
						FileOutputStream(destFile).use { output ->
							val copied = stream.copyTo(output)
							output.flush()
							copied
						}
					}
				}
			},
			{
				val afd = resolver.openAssetFileDescriptor(uri, "r")
					?: throw IllegalStateException("Unable to open asset file descriptor")
				afd.use { descriptor ->
					FileInputStream(descriptor.fileDescriptor).use { stream ->
						FileOutputStream(destFile).use { output ->
							val copied = stream.copyTo(output)
							output.flush()
							copied
						}
					}
				}
			}
		)
		var lastError: Exception? = null
		for (reader in readers) {
			try {
				// The destination is deleted before each attempt, so a partial write from a failed
				// reader is not carried into the next one.
				if (destFile.exists()) {
					destFile.delete()
				}
				val copied = reader()
				// A reader that copies 0 bytes is not treated as an error; if every reader returns
				// 0 without throwing, lastError stays null and the generic exception is thrown.
				if (copied > 0L) {
					return copied
				}
			} catch (error: Exception) {
				lastError = error
			}
		}
		destFile.delete()
		throw lastError ?: IllegalStateException("Unable to read selected file")
	}

	private fun ensureFileNameWithExtension(fileName: String, mimeType: String?): String {
		// Any dot counts as an extension, even a leading one. startsWith lets "image/jpeg;x" still
		// map to jpg, while svg and pdf need an exact type.
		if (fileName.contains('.')) {
			return fileName
		}
		val ext = when {
			mimeType?.startsWith("image/jpeg") == true -> "jpg"
			mimeType?.startsWith("image/png") == true -> "png"
			mimeType?.startsWith("image/gif") == true -> "gif"
			mimeType?.startsWith("image/webp") == true -> "webp"
			mimeType?.startsWith("image/bmp") == true -> "bmp"
			mimeType == "image/svg+xml" -> "svg"
			mimeType?.startsWith("image/heic") == true -> "heic"
			mimeType?.startsWith("image/heif") == true -> "heif"
			mimeType == "application/pdf" -> "pdf"
			else -> ""
		}
		return if (ext.isNotEmpty()) "$fileName.$ext" else fileName
	}

	private fun sanitizeFileName(name: String): String {
		// Backslash, slash, : * ? " < > | and control characters become "_"; a name of only spaces
		// is blank after trim and gets a timestamp name instead.
		var n = name.replace(Regex("""[\\/:*?"<>|\x00-\x1F]"""), "_").trim()
		if (n.isBlank()) {
			n = "file_${System.currentTimeMillis()}"
		}
		return n
	}

	private fun withTimestamp(fileName: String): String {
		val ts = System.currentTimeMillis()
		val dot = fileName.lastIndexOf('.')
		// dot > 0 means a leading-dot name like ".env" gets the stamp at the end: ".env_<ms>".
		return if (dot > 0) {
			"${fileName.substring(0, dot)}_$ts${fileName.substring(dot)}"
		} else {
			"${fileName}_$ts"
		}
	}

	private fun clearCallbacks() {
		pendingResolve = null
		pendingReject = null
	}
}
