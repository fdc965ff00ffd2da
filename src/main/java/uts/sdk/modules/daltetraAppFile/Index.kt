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
    val pickOptions = options
    FileCopyNative.pickFileKotlin(
        pickOptions.mimeType ?: "*/*",
        pickOptions.destDir,
        { result ->
            val data = toSuccessMap(result)
            // complete gets the same map as success and always runs after it; the fail path below
            // mirrors this.
            pickOptions.success?.invoke(data)
            pickOptions.complete?.invoke(data)
        },
        { error ->
            val data = toFailMap(error)
            pickOptions.fail?.invoke(data)
            pickOptions.complete?.invoke(data)
        }
    )
}

/**
 * Copy the file at the given URI into the app document directory.
 */
fun copyUriToAppDocByJs(options: CopyUriToAppDocOptionsJSONObject) {
    val copyOptions = options
    val sourceUri = copyOptions.uri
    // A null or blank URI fails with 102 before any native call. complete still fires after fail,
    // with the same map.
    if (sourceUri.isNullOrBlank()) {
        val data = toFailMap(
            FileCopyNative.CopyFail(102, "URI is required")
        )
        copyOptions.fail?.invoke(data)
        copyOptions.complete?.invoke(data)
        return
    }

    FileCopyNative.copyUriToAppDocKotlin(
        sourceUri,
        copyOptions.destDir,
        { result ->
            val data = toSuccessMap(result)
            copyOptions.success?.invoke(data)
            copyOptions.complete?.invoke(data)
        },
        { error ->
            val data = toFailMap(error)
            copyOptions.fail?.invoke(data)
            copyOptions.complete?.invoke(data)
        }
    )
}
