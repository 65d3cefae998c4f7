// Stands in for the permission service: consumes the permission topics and profiles, answers role checks and offset checks.
package de.braretix.standins

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.errors.WakeupException
import org.apache.kafka.common.serialization.StringDeserializer
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread

/**
 * State from Kafka (items, role assignments, config, profile tenants) plus the seed (groups, superadmins,
 * tenant managers); decisions follow the rule in WIRE.md.
 */
class PermissionStandIn(private val seed: JsonNode, bootstrapServers: String) : AutoCloseable {
    private val items = HashMap<String, String?>()              // item id -> parent id
    private val assignments = HashMap<String, Set<String>>()    // "READER@WIKI_WIKI,<uuid>" -> assignees
    private val config = HashMap<String, JsonNode>()            // item type -> {"READER":["READ"], ...}
    private val profileTenants = HashMap<String, String>()      // "PROFILE,1" -> "TENANT,<uuid>"
    private val consumed = HashMap<String, Long>()              // "topic/partition" -> last offset applied
    private val groupTenants = seed["userGroups"].associate { it.text("groupId")!! to it.text("tenantId")!! }

    @Volatile
    private var running = true
    private val consumer = KafkaConsumer<String, String?>(
        mapOf(
            ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers,
            ConsumerConfig.GROUP_ID_CONFIG to "standins.permission.${UUID.randomUUID()}",
            ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
            ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG to false,
        ),
        StringDeserializer(), StringDeserializer(),
    )
    private val poller = thread(name = "permission-standin") {
        consumer.use {
            it.subscribe(listOf(ITEMS, ASSIGNMENTS, CONFIG, PROFILES))
            while (running) {
                try {
                    it.poll(Duration.ofMillis(500)).forEach(::apply)
                } catch (_: WakeupException) {
                }
            }
        }
    }

    private fun apply(r: ConsumerRecord<String, String?>) = synchronized(this) {
        val value = r.value()?.let(json::readTree)
        when (r.topic()) {
            ITEMS -> if (value == null) items.remove(r.key()) else items[r.key()] = value.text("parentId")
            ASSIGNMENTS -> value?.get("assignees")?.map { it.asText() }?.toSet().orEmpty()
                .let { if (it.isEmpty()) assignments.remove(r.key()) else assignments[r.key()] = it }
            CONFIG -> if (value == null) config.remove(r.key()) else config[r.key()] = value
            PROFILES -> "PROFILE,${r.key().removePrefix("PROFILE,")}".let {
                if (value == null || value["deleted"]?.asBoolean() == true) profileTenants.remove(it)
                else profileTenants[it] = value.text("tenantId")!!
            }
        }
        consumed["${r.topic()}/${r.partition()}"] = r.offset()
    }

    /** P*: the principal, its groups and its principal-level roles (SUPERADMIN, MANAGER@TENANT,<uuid>). */
    fun rolesOf(principal: String): Set<String> = buildSet {
        add(principal)
        seed["userGroups"].filter { g -> g["members"].any { it.asText() == principal } }.forEach { add(it.text("groupId")!!) }
        if (seed["superadmins"].any { it.asText() == principal }) add("SUPERADMIN")
        seed["tenantManagers"].properties().forEach { (tenant, managers) ->
            if (managers.any { it.asText() == principal }) add("MANAGER@$tenant")
        }
    }

    private fun isMember(tenant: String?, roles: Set<String>) = tenant != null && roles.any { profileTenants[it] == tenant }

    private fun tenantOf(item: String) = generateSequence(item) { items[it] }.firstOrNull { it.startsWith("TENANT,") }

    private fun decide(role: String, roles: Set<String>): String {
        if ("SUPERADMIN" in roles) return OK
        val action = role.substringBefore('@', "")
        val item = role.substringAfterLast('@') // `WRITE@APP_WIKI@TENANT,t` is about `TENANT,t`
        val type = item.substringBefore(',')
        val allowed = when {
            type == "TENANT" && action == "MANAGE" -> "MANAGER@$item" in roles
            type == "TENANT" -> isMember(item, roles)
            type == "PROFILE" -> isMember(profileTenants[item], roles)
            type == "USER_GROUP" -> isMember(groupTenants[item], roles)
            item !in items -> return "NOT_FOUND"
            else -> "MANAGER@${tenantOf(item)}" in roles || config[type]?.properties().orEmpty().any { (assignment, actions) ->
                actions.any { it.asText() == action } && assignments["$assignment@$item"].orEmpty().any { it in roles }
            }
        }
        return if (allowed) OK else "NOT_ALLOWED"
    }

    fun handle(ex: HttpExchange) {
        val req = json.readTree(ex.body())
        fun list(name: String) = req[name].map { it.asText() }
        val answer: Any = synchronized(this) {
            when (ex.route("/permission")) {
                "POST /hasRoles" -> list("principals").flatMap(::rolesOf).toSet().let { roles ->
                    list("roles").associateWith { decide(it, roles) }
                }
                "POST /searchRoles" -> list("principals").associateWith(::rolesOf)
                "POST /visibility" -> list("itemIds").associateWith { item ->
                    assignments.filterKeys { it.endsWith("@$item") }.values.flatten().toSet() +
                        listOfNotNull("SUPERADMIN", tenantOf(item)?.let { "MANAGER@$it" })
                }
                "POST /offsets/check" -> (consumed["${req.text("topic")}/${req["partition"].asInt()}"] ?: -1) >= req["offset"].asLong()
                else -> return ex.reply(404, "")
            }
        }
        ex.reply(200, json.writeValueAsString(answer))
    }

    override fun close() {
        running = false
        consumer.wakeup()
        poller.join()
    }

    companion object {
        const val ITEMS = "just.permission.items"
        const val ASSIGNMENTS = "just.permission.roleAssignments"
        const val CONFIG = "just.permission.config"
        const val PROFILES = "just.profiles"
        private const val OK = "OK"
    }
}
