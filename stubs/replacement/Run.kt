// Part of the replacement for the bus information servers (see ReplacementServer): starts it, then
// the main of the class named first, with the other arguments (README).
package replacement

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

fun main(args: Array<String>) {
    ReplacementServer.start()
    // TLS that Maven used before in this JVM (downloading for exec:java) fixed the default context with the trust store then
    SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, null, null) })
    HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().socketFactory)
    Class.forName(args.first()).getMethod("main", Array<String>::class.java).invoke(null, args.drop(1).toTypedArray())
}
