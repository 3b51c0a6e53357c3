// Part of the replacement for the servers the app requests (see ReplacementServer): the app's
// configuration server, serving the configuration kept in the data set.
package replacement

object ConfigurationServer {
    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["config.example"] = ReplacementServer.Host { request ->
            if (request.path == "/api/meta_android") ReplacementServer.Reply(DataSet.instance.configuration.toString()) else null
        }
    }
}
