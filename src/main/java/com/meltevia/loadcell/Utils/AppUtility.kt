/*
 * Provides static helpers on a companion object, two of which move data through files. Product
 * images are downloaded with Picasso on background tasks and stored as JPEG in the app-private
 * productimages directory, each named by the MD5 of its URL. Log upload reads the regular files of
 * a tinymart folder on external storage into one JSON body with the stored imei and posts it with
 * OkHttp. After a success reply it trims from each sent file exactly the bytes that were read. The
 * preference helper and HTTP client sit in companion fields, and each upload replaces both.
 */
package com.meltevia.loadcell.Utils

import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.util.Log
import android.util.TypedValue
import com.meltevia.loadcell.Pojos.ImageUrl
import com.squareup.picasso.Picasso
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class AppUtility {
    companion object {


        /**
         * Looks up getRunningAppProcesses by reflection on the ActivityManager's runtime class and
         * returns true at the first listed process whose name equals packageName exactly.
         * Reflection failures propagate as the declared exceptions.
         */
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
        fun isAppRunning(context: Context, packageName: String): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            var procInfos: List<ActivityManager.RunningAppProcessInfo>
            val method = activityManager.javaClass.getDeclaredMethod("getRunningAppProcesses")
            if (method != null) {
                procInfos = method.invoke(activityManager) as List<ActivityManager.RunningAppProcessInfo>
                for (processInfo in procInfos) {
                    Log.d("apps_background",processInfo.processName + processInfo.pid)
                    if (processInfo.processName == packageName) {
                        return true
                    }
                }
            }
            return false
        }


        /**
         * Assigned on every uploadFile call before the imei is read; no other method in this class
         * reads it.
         */
        private var sp: SharedPreferenceHelper? = null

        /**
         * Returns the versionCode of this app's own package, or 0 when the package manager cannot
         * find it.
         */
        fun getApplicationVersion(context: Context): Int {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return pInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return 0
            }
        }

        /**
         * Multiplies by the display density, so on a screen with density 2.0, 8 dp gives 16 px.
         */
        fun dpToPx(context: Context, valueInDp: Float): Float {
            val displayMetrics = context.resources.displayMetrics
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                valueInDp,
                displayMetrics
            )
        }


        /**
         * Compresses the bitmap as JPEG at quality 100 into a file named skuId in the
         * productimages directory, replacing any file of that name. Failures are only logged. The
         * directory path is returned either way, not the file path, so callers rebuild the file
         * path from the same name.
         */
        fun saveToInternalStorage(context: Context, bitmapImage: Bitmap, skuId: String): String {
            val cw = ContextWrapper(context)
            val directory = cw.getDir("productimages", Context.MODE_PRIVATE)
            val mypath = File(directory, skuId)
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(mypath)
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            } catch (e: Exception) {
                Log.d("SaveToInternalStorage","Exception")
                e.printStackTrace()
            } finally {
                try {
                    // Runs in finally so the stream is closed even when compress throws; fos stays
                    // null when the file could not be opened.
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            return directory.absolutePath
        }

        /**
         * Queues one anko background task per image and returns without waiting for any of them;
         * an empty list returns true at once.
         */
        fun addProducts(context:Context,imageUrlList:ArrayList<ImageUrl>): Boolean {
            var flag = true

            if (imageUrlList.size > 0) {
                for (image in imageUrlList) {
                    try {
                        doAsync {
                            // Picasso's get() blocks until the image is downloaded and decoded, so
                            // it has to run off the main thread, which doAsync provides.
                            val bitmap = Picasso.get().load(image.imageUrl).get()

                            // Naming by the URL's hex MD5 maps the same URL to the same file each
                            // time, so a later download overwrites the earlier one. If hashing
                            // fails, md5() returns an empty string and the raw URL is used as the
                            // name instead.
                            var md5 = CommonUtil.md5(image.imageUrl)
                            if (md5=="")
                                md5 = image.imageUrl
                            val image_dir =saveToInternalStorage(context,bitmap,md5)
                            // Rebuilds the saved file's path only to log whether it exists, next
                            // to the SKU id.
                            val cw = ContextWrapper(context)
                            val file_dir = cw.getDir("productimages", Context.MODE_PRIVATE).absolutePath
                            val file = File(file_dir, md5)
                            Log.d("sku_id : ${image.skuId},${file.exists()},image_dir:",image_dir)
                        }
                    }
                    catch (e: Exception) {
                        flag = false
                        e.printStackTrace()
                    }
                }
            }
            return flag
        }

        /**
         * Replaced by a newly built client on every uploadFile call.
         */
        private var client: OkHttpClient? = null

        /**
         * Builds one JSON body from the folder's files and enqueues the POST, so the method
         * returns before any reply arrives. The trimming of sent files happens later, in the
         * callback.
         */
        fun uploadFile(context: Context) {
            sp = SharedPreferenceHelper("Load_cell_data", context)

            val JSON = MediaType.parse("application/json; charset=utf-8")

            val imei = sp!!.getString("imei")

             /*
                1. Get path where your files are saved.
                2. Get all files in that directory.
                3. loop through each file.
                    create json which contains
                 {
                    "file_name" : File_name_without_ext
                    "data"      : Data of file.
                 }
                 and add it to an array
            */


            val root = Environment.getExternalStorageDirectory().absolutePath + "/tinymart/"  // 1

            val directory = File(root) // 2

            val files = directory.listFiles() // 2

            val jsonFile = JSONArray()
            val jsonRequest = JSONObject()
            // Each sent file's length before it was read: only that much is removed on success
            val sentLengths = HashMap<File, Long>()

            try {
                for (file in files) { // 3
                    // Subdirectories are skipped, so only top-level files of the folder are sent.
                    if (!file.isFile) continue

                    val file_json = JSONObject()

                    val text = StringBuilder()



                    try {
                        // Taken before the stream is opened, so bytes appended while the file is
                        // being read count as unsent and survive the trim after success.
                        val length = file.length()
                        val fIn = FileInputStream(file)
                        val isr = InputStreamReader(fIn)
                        val bufferedReader = BufferedReader(isr)
                        // readLines drops each line terminator and the loop appends '\n' instead,
                        // so "a\r\nb" is sent as "a\nb\n".
                        val lines_array = bufferedReader.readLines()

                        for(line in lines_array) {
                            text.append(line)
                            text.append('\n')
                        }
                        bufferedReader.close()
                        val name = file.name
                        // Only a trailing .txt is stripped: log.txt is sent as log, data.csv stays
                        // data.csv.
                        file_json.put("file_name", name.removeSuffix(".txt"))
                        file_json.put("data",text)
                        jsonFile.put(file_json)
                        // Recorded only after the file was read and added to the array, so a file
                        // whose read failed is neither sent nor trimmed.
                        sentLengths[file] = length
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                jsonRequest.put("imei",imei)
                jsonRequest.put("files",jsonFile)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }



            val body = RequestBody.create(JSON, jsonRequest.toString())



            val request = Request.Builder()
                .url("https://pre-prod-api.vendor.example/machine/logsync")
                .post(body)
                .build()
            client = OkHttpClient().newBuilder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build()
            // enqueue runs the callbacks on an OkHttp worker thread, which is why the blocking
            // file reads and writes below can run there.
            client?.newCall(request)?.enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    Timber.d("logsync failed \n${e.message}")
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body can be consumed only once, so its text is kept in res for both
                    // logging and parsing.
                    val res = response.body()?.string()
                    Timber.d("logsync response:" + res)


                    // Stays null when the body does not parse; the !! below then throws, the catch
                    // swallows it, and no file is touched.
                    var json_res: JSONObject? = null // object  json return of api
                    try {
                        json_res = JSONObject(res)
                    }
                    catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    try {
                        // Files are emptied only when "success" reads as true, and only of what
                        // was sent: a file that was not sent, and lines written to a sent file
                        // since it was read, stay for the next upload.
                        if (json_res!!.get("success").toString().toBoolean() == true) {
                            Timber.d("logsync completed")

                            val root = Environment.getExternalStorageDirectory().absolutePath + "/tinymart/"  // 1

                            val directory = File(root) // 2

                            val files = directory.listFiles() // 2

                            // The folder is listed again because it may have changed since the
                            // request was built. Only files found in sentLengths are touched, and
                            // File equality compares paths.
                            for (file in files) {
                                val sent = sentLengths[file]
                                if (file.isFile && sent != null) {
                                    val bytes = file.readBytes()
                                    // If 100 bytes were sent and the file now holds 130, the file
                                    // is rewritten with its last 30 bytes; at 100 bytes or fewer
                                    // it is deleted.
                                    if (bytes.size <= sent) file.delete() else file.writeBytes(bytes.copyOfRange(sent.toInt(), bytes.size))
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            })
        }
    }
}
