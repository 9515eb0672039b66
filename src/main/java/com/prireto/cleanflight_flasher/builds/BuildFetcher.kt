/*
 * Fetches the list of firmware jobs and each job's successful builds from a CI server with Volley,
 * and turns build artifacts into a FirmwareCatalog. A caller sets callBacks and calls loadJobs.
 * After jobsLoaded it can read jobs, for example through getFirmwaresListWithExpertMode, and call
 * loadBuilds for one job. loadBuilds drops unsuccessful builds and signals buildsLoaded, then
 * parseBuilds hands the catalog to buildsParsed. Failed requests are only logged, so no callback
 * fires for them.
 */
package com.prireto.cleanflight_flasher.builds

import android.os.Build
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.prireto.cleanflight_flasher.App
import com.prireto.cleanflight_flasher.DebugLog
import com.prireto.cleanflight_flasher.github.FirmwareCatalog
import com.prireto.cleanflight_flasher.github.FirmwareFile
import com.prireto.cleanflight_flasher.github.FirmwareRelease
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Requests go to the CI server (the ci_server setting, the public one by default), built as
 * URL + "/job/<job>" + a query path that limits the JSON to the listed fields.
 */
class BuildFetcher {
    /**
     * Read once when the fetcher is created, so a later change to the setting only affects new
     * instances.
     */
    private val URL = App.setting("ci_server", "https://ci.betaflight.tech")
    private val buildsRequest =
        "/api/json?tree=builds[number,result,timestamp,artifacts[relativePath],changeSet[items[commitId,msg]]]"
    private val jobsRequest =
        "/view/Firmware/api/json?tree=jobs[name]"
    /**
     * Null until a loadJobs response has been parsed; getFirmwaresListWithExpertMode throws if
     * called before that.
     */
    var jobs: Jobs? = null
    var callBacks: Callbacks? = null

    private fun parseBuilds(job: String, baseUrl: String, reqBuilds: Builds) {

        // For the path "/betaflight_4.2.0_STM32F405.hex", group 1 is "4.2.0" and group 2 is
        // "STM32F405". Without a version, group 1 is the empty string, and paths that do not match
        // add no file.
        val regex = Regex("/betaflight_([\\d.]+)?_?(\\w+)(\\-.*)?\\.(.*)")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

        // Declared outside both loops, so a build with no matching artifact is labelled with the
        // release of the last match before it.
        var release = ""
        val catalog = FirmwareCatalog()

        reqBuilds.builds.forEach { build ->
            val files = ArrayList<FirmwareFile>()
            build.artifacts.forEach { artifact ->
                val result = regex.find(artifact.relativePath)
                result?.let {
                    release = it.groupValues[1]
                    val target = it.groupValues[2]
                    val url = "$baseUrl/${build.number}/artifact/${artifact.relativePath}"
                    files.add(FirmwareFile(target, dateFormat.format(Date(build.timestamp)), url))
                }
            }
            // Each build becomes one release titled like "4.2.0 #1234", even when its file list is
            // empty.
            catalog.releases.add(FirmwareRelease("$release #${build.number}", false, build.changeSet.toString(), files))
        }

        callBacks?.buildsParsed(catalog)
    }


    fun getFirmwaresListWithExpertMode(firmwareList: Array<String>?): Array<String> {
        val builds: MutableList<String> = mutableListOf()
        firmwareList!!.forEach { builds.add(it) }

        jobs!!.jobs.forEach {
            DebugLog.debug("aaa", "getFirmwaresListWithExpertMode: " + it.name)
            // A job named "Betaflight 4.2" is listed as "Betaflight 4.2", and one named just
            // "Betaflight" as "Betaflight Development".
            builds.add("Betaflight " + it.name.replace("Betaflight ", "").replace("Betaflight", "Development"))
        }
        return builds.toTypedArray()
    }

    fun loadBuilds(job: String) {
        val requestUrl = URL + "/job/" + job + buildsRequest
        val gson = Gson()

        // Request a string response from the provided URL.
        val stringRequest = StringRequest(Request.Method.GET, requestUrl,
            Response.Listener<String> { response ->
                val builds = gson.fromJson(response, Builds::class.java)
                // removeIf needs API 24, so older devices filter with an explicit iterator; both
                // branches keep only builds whose result is exactly "SUCCESS".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builds.builds.removeIf { it.result != "SUCCESS" }
                } else {
                    val it = builds.builds.iterator()
                    while (it.hasNext()) {
                        val i = it.next()
                        if (i.result != "SUCCESS") {
                            it.remove()
                        }
                    }
                }
                // buildsLoaded fires before parsing, and buildsParsed follows only once the
                // catalog is complete.
                callBacks?.buildsLoaded()
                parseBuilds(job, "$URL/job/$job", builds)
            },
            Response.ErrorListener { error ->
                DebugLog.info("aaa", "loadJobs: " + error.message)
            })
        // Add the request to the RequestQueue.
        App.getInstance().requestQueue.add(stringRequest)
    }


    fun loadJobs() {

        val requestUrl = URL + jobsRequest
        val gson = Gson()

        // Request a string response from the provided URL.
        val stringRequest = StringRequest(Request.Method.GET, requestUrl,
            Response.Listener<String> { response ->
                DebugLog.debug("Response ", "Response " + response)
                jobs = gson.fromJson(response, Jobs::class.java)
                callBacks?.jobsLoaded()
            },
            Response.ErrorListener { error ->
                DebugLog.info("aaa", "loadJobs: " + error.message)
            })


        // Add the request to the RequestQueue.
        App.getInstance().requestQueue.add(stringRequest)
        DebugLog.debug("aaa", "loadJobs 0")
    }

    interface Callbacks {
        fun jobsLoaded()

        fun buildsLoaded()

        fun buildsParsed(catalog: FirmwareCatalog)
    }
}
