/*
 * Serves files from the app's assets over HTTP on the given port. serve maps the request path to
 * an asset name, picks a MIME type from the file suffix, and reads the whole asset into memory
 * before answering. It answers 404 for missing assets and 500 for other read errors, both with
 * empty bodies.
 */
package com.evdero.local_web

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class WebServer(val context: Context, port: Int) : NanoHTTPD(port) {
	/**
	 * Suffixes are matched exactly, including the dot and letter case, so ".PNG" is not found here
	 * and falls back to text/text.
	 */
	private val mimeTypes: HashMap<String, String> = hashMapOf(".html" to "text/html",
			".htm" to "text/html",
			".svg" to "image/svg+xml",
			".js" to "text/javascript",
			".png" to "image/png",
			".gif" to "image/gif",
			".jpg" to "image/jpg",
			".jpeg" to "image/jpeg",
			".mp3" to "audio/mpeg3",
			".txt" to "text/text",
			".css" to "text/css",
			".ttf" to "application/octet-stream",
			".wasm" to "application/wasm")

	override fun serve(session: IHTTPSession): Response {
		var uri = session.uri

		// A directory path gets its index page, so "/" becomes "/index.html".
		if(uri.endsWith("/")){
			uri = uri+ "index.html"
		}

		// Dropping the leading slash gives a path relative to the assets root, so "/js/app.js"
		// opens "js/app.js".
		var strippedPrefix = uri.substring(1);

		// The last dot in the whole path is used. "js/app.min.js" yields ".js", while
		// "dir.v2/file" yields ".v2/file" and so falls back to text/text.
		var startIndexOfSuffix = strippedPrefix.lastIndexOf(".")
		var suffix = if (startIndexOfSuffix != -1) strippedPrefix.substring(startIndexOfSuffix) else ""
		val mimeType: String = if (mimeTypes.containsKey(suffix)) mimeTypes.get(suffix)!! else "text/text";

		var out: ByteArray = byteArrayOf()
		var inputStream: InputStream? = null

		try {
			inputStream = context.assets.open(strippedPrefix)

			val buffered = ByteArrayOutputStream()

			val buffer = ByteArray(1024 * 16)

			// The asset is copied in 16 KiB chunks until read returns -1, so the response length
			// is known before the reply is built.
			while (true) {
				val bytesRead: Int = inputStream.read(buffer, 0, buffer.size)

				if (bytesRead == -1) {
					break
				}

				buffered.write(buffer, 0, bytesRead)
			}

			buffered.flush()

			out = buffered.toByteArray()
		} catch (e: FileNotFoundException) {
			// A missing asset answers 404 with a zero-length body, because out is still empty at
			// this point.
			return newFixedLengthResponse(
					Response.Status.NOT_FOUND,
					mimeType,
					ByteArrayInputStream(out),
					0L
			)

		} catch (e: IOException) {
			// Other read errors answer 500 with an empty body, because out is assigned only after
			// a full read.
			e.printStackTrace()
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, mimeType, ByteArrayInputStream(out), 0L)
		} finally {
			// The stream is closed on every path, including the early returns from the catch
			// blocks.
			inputStream?.close()
		}

		return newFixedLengthResponse(
				Response.Status.OK,
				mimeType,
				ByteArrayInputStream(out),
				out.size.toLong()
		)
	}
}
