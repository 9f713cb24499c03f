/*
 * Loads cached response objects from JSON files and saves AiVoiceItemResponse objects as JSON
 * files under the app cache directory. Each reader passes the text from readFileText to Gson, and
 * all of them except readConfig fall back to an empty object or list. Both save methods name a new
 * file after the current millisecond time, differing only in subdirectory. They then hand the
 * serialized text to writeJsonFile, whose return value carries either success or the exception.
 */
package unnamed

import android.content.Context
import com.google.gson.Gson
import com.galravia.voice.AiVoiceDnItemResponse
import com.galravia.voice.AiVoiceItemResponse
import com.galravia.voice.AiVoiceKeyResponse
import com.galravia.voice.AiVoicePeopleItemResponse
import com.galravia.voice.ConfigResponse
import com.galravia.voice.MoneyKeyResponse
import com.galravia.voice.SaveHistoryInfo
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

object JsonCacheStore {
    fun readConfig(path: String): ConfigResponse? {
        return Gson().fromJson(readFileText(path), ConfigResponse::class.java)
    }

    fun readDnItemList(path: String): MutableList<AiVoiceDnItemResponse> {
        // The TypeToken subclass keeps the element type, so Gson builds AiVoiceDnItemResponse
        // objects instead of generic maps.
        return Gson().fromJson(readFileText(path), AiVoiceDnItemListType().type) ?: mutableListOf()
    }

    fun readItem(path: String): AiVoiceItemResponse {
        return Gson().fromJson(readFileText(path), AiVoiceItemResponse::class.java) ?: AiVoiceItemResponse()
    }

    fun readMoneyKey(path: String): MoneyKeyResponse {
        return Gson().fromJson(readFileText(path), MoneyKeyResponse::class.java) ?: MoneyKeyResponse()
    }

    fun readKeyList(path: String): MutableList<AiVoiceKeyResponse> {
        return Gson().fromJson(readFileText(path), AiVoiceKeyListType().type) ?: mutableListOf()
    }

    fun readPeopleItemList(path: String): MutableList<AiVoicePeopleItemResponse> {
        return Gson().fromJson(readFileText(path), AiVoicePeopleItemListType().type) ?: mutableListOf()
    }

    fun readHistory(path: String): SaveHistoryInfo {
        // The fallback sets chatGptMessageArrayList explicitly, so a missing file still gives
        // callers an empty list there.
        return Gson().fromJson(readFileText(path), SaveHistoryInfo::class.java)
            ?: SaveHistoryInfo().apply { chatGptMessageArrayList = ArrayList() }
    }

    fun deleteFile(path: String) {
        // A missing path is skipped, and the result of delete is ignored.
        File(path).takeIf { it.exists() }?.delete()
    }

    fun saveToSunvoiceDir(
        item: AiVoiceItemResponse,
        context: Context,
    ): Any {
        // Files are named by millisecond time, so two saves within the same millisecond give the
        // same path, and the second replaces the first.
        val exportFile = File(
            context.getCacheDir().toString() + "/" + "sunvoice/",
            System.currentTimeMillis().toString()
        )
        val jsonResult = Gson().toJson(item)
        return writeJsonFile(exportFile, jsonResult)
    }

    fun saveToVoiceIdDir(
        item: AiVoiceItemResponse,
        context: Context,
    ): Any {
        // voice_id is put into the path as is; for example, voice_id 42 gives
        // cacheDir/42/1700000000000.
        val exportFile = File(
            context.getCacheDir().toString() + "/" + item.voice_id + "/",
            System.currentTimeMillis().toString()
        )
        val jsonResult = Gson().toJson(item)
        return writeJsonFile(exportFile, jsonResult)
    }

    /**
     * A missing or unreadable file yields empty text rather than an exception; Gson reads empty
     * text as null, so each reader returns an empty result instead (readConfig returns null).
     */
    private fun readFileText(filePath: String): String {
        val file = File(filePath)
        val builder = StringBuffer()
        // A file that fails this check is never opened, and the empty buffer is returned.
        if (FileUtils.isReadable(file)) {
            // The use blocks close both streams even if a read throws.
            FileInputStream(file).use { fileInputStream ->
                BufferedInputStream(fileInputStream).use { inputStream ->
                    val encoding = Charset.forName("utf-8")
                    val reader = InputStreamReader(inputStream, encoding)
                    // Only readCount chars are appended, so a short final read adds no stale
                    // chars; for example, 5000 chars arrive as 2048, 2048 and 904, and then -1
                    // ends the loop.
                    val buffer = CharArray(2048)
                    var readCount = reader.read(buffer)
                    while (readCount != -1) {
                        builder.append(buffer, 0, readCount)
                        readCount = reader.read(buffer)
                    }
                }
            }
        }
        return builder.toString()
    }

    // Returns true on success, or the caught exception on failure.
    private fun writeJsonFile(
        targetFile: File,
        content: String,
    ): Any {
        return try {
            // Any file already at this path is removed and written again from scratch.
            if (targetFile.exists()) {
                targetFile.delete()
            }
            // This must come before the stream opens, since FileOutputStream throws if the parent
            // directory does not exist.
            FileUtils.createParentDirs(targetFile)
            val bytes = content.toByteArray(Charset.forName("utf-8"))
            BufferedOutputStream(FileOutputStream(targetFile)).use { outputStream ->
                outputStream.write(bytes)
            }
            true
        } catch (e: Exception) {
            // Nothing is logged or rethrown; callers see failure only by checking whether the
            // result is true.
            e
        }
    }
}
