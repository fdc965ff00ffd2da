/*
 * Bridges the file functions to script callers. Each exported function passes its options to
 * FileCopyNative with two callbacks. Each callback turns the native result or error into a Map
 * with fixed keys and calls success or fail, then complete, with that same map.
 * copyUriToAppDocByJs rejects a missing URI itself with code 102 and does not call the native
 * copy.
 */
package uts.sdk.modules.daltetraAppFile

import io.dcloud.uts.Map

private fun toSuccessMap(result: FileCopyNative.CopyResult): Map<String, Any?> {
    val map = Map<String, Any?>()
    map["path"] = result.path
    map["name"] = result.name
    map["size"] = result.size
    map["mimeType"] = result.mimeType
    return map
}

private fun toFailMap(error: FileCopyNative.CopyFail): Map<String, Any?> {
    val map = Map<String, Any?>()
    map["errCode"] = error.errCode
    map["errMsg"] = error.errMsg
    return map
}

/**
 * Pick a file and copy it into the app document directory.
 */
fun pickAppFileByJs(options: PickAppFileOptionsJSONObject) {
    FileCopyNative.pickFileKotlin(
        options.mimeType ?: "*/*",
        options.destDir,
        { result ->
            val data = toSuccessMap(result)
            // complete runs after success, so both receive the same map instance.
            options.success?.invoke(data)
            options.complete?.invoke(data)
        },
        { error ->
            val data = toFailMap(error)
            options.fail?.invoke(data)
            options.complete?.invoke(data)
        }
    )
}

/**
 * Copy the file at the given URI into the app document directory.
 */
fun copyUriToAppDocByJs(options: CopyUriToAppDocOptionsJSONObject) {
    val sourceUri = options.uri
    // isNullOrBlank also rejects whitespace-only input such as "  ", not just null or "".
    if (sourceUri.isNullOrBlank()) {
        val data = toFailMap(
            FileCopyNative.CopyFail(102, "URI is required")
        )
        options.fail?.invoke(data)
        options.complete?.invoke(data)
        return
    }

    FileCopyNative.copyUriToAppDocKotlin(
        sourceUri,
        options.destDir,
        { result ->
            val data = toSuccessMap(result)
            options.success?.invoke(data)
            options.complete?.invoke(data)
        },
        { error ->
            val data = toFailMap(error)
            options.fail?.invoke(data)
            options.complete?.invoke(data)
        }
    )
}
