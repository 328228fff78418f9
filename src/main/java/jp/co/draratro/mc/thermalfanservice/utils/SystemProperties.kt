package jp.co.draratro.mc.thermalfanservice.utils

/**
 * Reads Android's system properties. android.os.SystemProperties is hidden from apps, so it is
 * reached through reflection; when it can't be read, the default is returned.
 */
object SystemProperties {

    fun get(key: String, default: String): String = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, key, default) as String
    } catch (e: Exception) {
        default
    }
}
