/*
 * Wraps an internal Sdk behind the public WelredorApi, and each member this class overrides
 * forwards directly to that sdk. The public constructors and the Builder collect a context,
 * workspace id, api key, alias providers, identity and custom aliases, and build the Sdk through
 * createSdk. They then reach the internal primary constructor, whose init block applies the
 * identity and the aliases to the new sdk. The companion holds the default jitter randomizer
 * passed to createSdk, plus a static way to clear a workspace's stored data without an instance.
 */
package com.welredor.android

import android.content.Context
import android.net.Uri
import androidx.annotation.CheckResult
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import com.welredor.android.engine.EngineImplementationFactory
import com.welredor.android.identity.AliasProvider
import com.welredor.android.internal.Sdk
import com.welredor.android.internal.clearPersistentDataOfWorkspace
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.rhinoengine.RhinoEngineFactory
import com.squareup.moshi.Moshi
import java.util.Date
import java.util.UUID
import kotlin.random.Random

/**
 * Class to interact with the SDK.
 *
 * Create an instance with one of the constructors or with [Welredor.Builder].  The constructors
 * provide defaults for most arguments so that you do not need to supply them.
 *
 * [identity] optional String to identify the user in your app.
 *
 * [aliasProviders] (optional) provides a list of third party aliasing services for this user.
 * See [AliasProvider] for more information.
 *
 * [customAliases] (optional) set a static list of aliases for this user.
 *
 * Call [close] to stop it
 */
@Keep
public class Welredor internal constructor(
    internal val sdk: Sdk,
    identity: String?,
    customAliases: List<Alias>
) : WelredorApi {
    /**
     * Every constructor path and the Builder ends here, so the sdk already exists when these calls
     * run. The identity goes first through the one-argument setIdentity, then the alias list,
     * which is skipped when empty. For example, identity "u1" with two custom aliases gives
     * sdk.setIdentity("u1") and then sdk.setIdentity of the two aliases.
     */
    init {
        identity?.let { setIdentity(it) }

        if (customAliases.isNotEmpty()) {
            setIdentity(customAliases)
        }
    }

    /**
     * Hands out the sdk's logger, so callers within the library group log through the same
     * instance.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public override fun logger(): Logger = sdk.logger()

    /**
     * Each setter mutates this builder and returns it, so calls can be chained. aliasProvider and
     * customAlias append on every call, while the other setters overwrite. It has no engine or URL
     * options, so build always uses the Rhino engine with random jitter.
     */
    @Keep
    public class Builder {
        private var context: Context? = null
        private var workspaceId: UUID? = null
        private var apiKey: UUID? = null
        private var identity: String? = null
        private var customAliases: MutableList<Alias> = mutableListOf()
        private val aliasProviders: MutableList<AliasProvider> = mutableListOf()

        public fun context(context: Context): Builder =
            this.apply {
                this.context = context
            }

        @Deprecated(
            message = "Replace with workspaceId(UUID)",
            replaceWith = ReplaceWith("workspaceId(projectId)")
        )
        // Writes the same field as workspaceId, so whichever of the two is called last decides the
        // value.
        public fun projectId(projectId: UUID): Builder =
            this.apply {
                this.workspaceId = projectId
            }

        public fun workspaceId(workspaceId: UUID): Builder =
            this.apply {
                this.workspaceId = workspaceId
            }

        public fun apiKey(apiKey: UUID): Builder =
            this.apply {
                this.apiKey = apiKey
            }

        public fun identity(identity: String): Builder =
            this.apply {
                this.identity = identity
            }

        public fun aliasProvider(aliasProvider: AliasProvider): Builder =
            this.apply {
                this.aliasProviders.add(aliasProvider)
            }

        public fun customAlias(alias: Alias): Builder =
            this.apply {
                this.customAliases.add(alias)
            }

        // The checks run in the order context, workspaceId, apiKey, and the first missing one
        // throws IllegalStateException with its message. Identity and both lists are optional.
        // Empty lists mean no alias providers and no custom aliases.
        public fun build(): Welredor {
            val context = context ?: error("Context must be set")
            val workspaceId = workspaceId ?: error("WorkspaceId must be set")
            val apiKey = apiKey ?: error("ApiKey must be set")

            // Named arguments select the workspaceId constructor, and the builder's own lists are
            // passed in.
            return Welredor(
                context = context,
                workspaceId = workspaceId,
                apiKey = apiKey,
                aliasProviders = aliasProviders,
                identity = identity,
                customAliases = customAliases
            )
        }
    }

    @Deprecated(
        message = "Replace parameter projectId with workspaceId",
        replaceWith = ReplaceWith(
            expression = "Welredor(context=context, workspaceId=projectId, apiKey=apiKey, aliasProvider=aliasProviders, identity=identity, customAliases=customAliases)",
            "AliasProvider",
            "com.welredor.android.Alias"
        )
    )
    /**
     * The trailing unused parameter gives this constructor a signature distinct from the
     * workspaceId one, which has the same six parameter types. Its six positional arguments match
     * that constructor with no defaults, so the call delegates there rather than to itself. Calls
     * that name projectId land here.
     */
    public constructor(
        context: Context,
        projectId: UUID,
        apiKey: UUID,
        aliasProviders: List<AliasProvider> = listOf(),
        identity: String? = null,
        customAliases: List<Alias> = listOf(),
        @Suppress("UNUSED_PARAMETER") unused: Boolean = true
    ) : this(context, projectId, apiKey, aliasProviders, identity, customAliases)

    /**
     * The UUIDs reach createSdk as their toString forms, and only the application context is
     * passed on. The engine is RhinoEngineFactory, and jitter is randomized by
     * defaultJitterDistributor.
     */
    public constructor(
        context: Context,
        workspaceId: UUID,
        apiKey: UUID,
        aliasProviders: List<AliasProvider> = listOf(),
        identity: String? = null,
        customAliases: List<Alias> = listOf()
    ) : this(
        sdk = createSdk(
            context = context.applicationContext,
            workspaceId = workspaceId.toString(),
            apiKey = apiKey.toString(),
            aliasProviders = aliasProviders,
            engineFactoryCreator = { moshi -> RhinoEngineFactory(moshi) },
            defaultJitterDistributor
        ),
        identity = identity,
        customAliases = customAliases
    )

    /**
     * Allows other components to specify the provider for the engine.
     */
    public constructor(
        context: Context,
        workspaceId: UUID,
        apiKey: UUID,
        aliasProviders: List<AliasProvider> = listOf(),
        identity: String? = null,
        customAliases: List<Alias> = listOf(),
        engineFactoryCreator: (Moshi) -> EngineImplementationFactory,
        baseUrl: String = "https://api.sdk.example/v2.0/",
        cdnBaseUrl: String = "https://cdn.sdk.example/"
    ) : this(
        createSdk(
            context = context.applicationContext,
            workspaceId = workspaceId.toString(),
            apiKey = apiKey.toString(),
            aliasProviders = aliasProviders,
            engineFactoryCreator = engineFactoryCreator,
            { it },
            baseUrl = baseUrl,
            cdnBaseUrl = cdnBaseUrl
        ),
        identity = identity,
        customAliases = customAliases
    )

    /**
     * May be null, exactly as the sdk reports it.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public override fun sessionId(): String? = sdk.sessionId()

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public override fun viewId(): String? = sdk.viewId()

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public override fun workspaceId(): String = sdk.workspaceId()

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public override fun currentUserId(): String = sdk.currentUserId()

    /**
     * The value of func comes back as T unchanged through sdk.trackApiCall, so the wrapper does
     * not alter the caller's result type.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public override fun <T> trackApiCall(
        name: ApiFunction,
        func: () -> T
    ): T = sdk.trackApiCall(name, func)

    /**
     * Forwards the attached cohort ids for GAM targeting to the sdk.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public override fun recordGamTargeting(cohortIdsAttached: List<String>): Unit = sdk.recordGamTargeting(cohortIdsAttached)

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public override fun recordAppNexusTargeting(cohortIdsAttached: List<String>): Unit =
        sdk.recordAppNexusTargeting(cohortIdsAttached)

    /**
     * All nine arguments are passed positionally in declaration order, so reordering parameters
     * here or in Sdk must be kept in step.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public override fun recordAppNexusAdImpression(
        auctionId: String?,
        buyerMemberId: Int?,
        creativeId: String?,
        source: String?,
        type: String?,
        height: Int?,
        tagId: String?,
        targeting: List<Pair<String, String>>
    ): Unit = sdk.recordAppNexusAdImpression(
        auctionId,
        buyerMemberId,
        creativeId,
        source,
        type,
        height,
        tagId,
        targeting
    )

    /**
     * Like the three getters below it, this has no backing field and reads from the sdk on every
     * access, so nothing is cached in this class.
     */
    public override val currentCohorts: List<String>
        get() = sdk.currentCohorts

    public override val currentSegments: List<Int>
        get() = sdk.currentSegments

    public override val currentActivations: Map<String, List<String>>
        get() = sdk.currentActivations

    public override val currentReactions: Map<String, List<Int>>
        get() = sdk.currentReactions

    override val currentMetrics: SdkMetrics
        get() = sdk.currentMetrics

    /**
     * The suspend form reports the outcome as a Result, while the overload below reports it
     * through callbacks.
     */
    override suspend fun clearPersistentData(): Result<Unit> = sdk.clearPersistentData()

    override fun clearPersistentData(onSuccess: () -> Unit, onFailure: (Throwable) -> Unit) {
        sdk.clearPersistentData(onSuccess, onFailure)
    }

    /**
     * Because WelredorApi is Closeable, a use block calls this when it exits.
     */
    override fun close() {
        sdk.close()
    }

    override fun createVideoTracker(
        duration: Long,
        eventProperties: EventProperties?,
        title: String?,
        url: Uri?,
        referrer: Uri?
    ): MediaTracker = sdk.createVideoTracker(duration, eventProperties, title, url, referrer)

    /**
     * CheckResult makes lint warn when the returned tracker is ignored.
     */
    @CheckResult
    override fun eventTracker(): EventTracker = sdk.eventTracker()

    override fun setDeveloperMode(enable: Boolean) {
        sdk.setDeveloperMode(enable)
    }

    /**
     * The init block calls this overload for the constructor's identity.
     */
    override fun setIdentity(identity: String) {
        sdk.setIdentity(identity)
    }

    /**
     * Priority and expiry may be null and are forwarded as given.
     */
    override fun setIdentity(identity: String, priority: Int?, expiry: Date?) {
        sdk.setIdentity(identity, priority, expiry)
    }

    /**
     * The init block calls this overload for a non-empty customAliases list.
     */
    override fun setIdentity(aliases: List<Alias>) {
        sdk.setIdentity(aliases)
    }

    /**
     * Still forwarded to the sdk, though callers get a deprecation warning.
     */
    @Deprecated("Please use the PageTracker api to track page referrer.")
    override fun setReferrer(referrer: Uri?) {
        sdk.setReferrer(referrer)
    }

    @Deprecated("Please use the PageTracker api to track page title.")
    override fun setTitle(title: String?) {
        sdk.setTitle(title)
    }

    @Deprecated("Please use the PageTracker api to track page url.")
    override fun setUrl(url: Uri?) {
        sdk.setUrl(url)
    }

    /**
     * All four arguments are nullable and go to the sdk unchanged.
     */
    @CheckResult
    override fun trackPage(
        eventProperties: EventProperties?,
        title: String?,
        url: Uri?,
        referrer: Uri?
    ): PageTracker = sdk.trackPage(eventProperties, title, url, referrer)

    @CheckResult
    override fun triggersProvider(): TriggersProvider = sdk.triggersProvider()

    @Suppress("KotlinConstantConditions")
    public companion object {
        // The lambda below takes the configured jitter plus one, capped at this constant, as the
        // exclusive bound for Random.nextLong. A config of 3000 gives a delay between 0 and 3000,
        // and 20000 gives 0 to 9999. Zero gives a bound of 1 and so always 0. A negative config
        // yields a bound of 0 or less, which returns 0 without calling Random.
        private const val JITTER_MAX_MS = 10_000L // MAX 10 seconds

        // Picks a random delay up to the configured jitter, capped below JITTER_MAX_MS
        internal val defaultJitterDistributor: (configJitterMs: Long) -> Long = { configJitterMs ->
            val maxValue = (configJitterMs + 1L).coerceAtMost(JITTER_MAX_MS)

            if (maxValue > 0L) Random.nextLong(maxValue) else 0L
        }

        /**
         * This method allows all local persistent data for [workspaceId] to be cleared from the device.
         */
        @WorkerThread
        public fun clearPersistentData(context: Context, workspaceId: UUID) {
            // Needs only a Context and a workspace id, not a Welredor instance. It is marked
            // @WorkerThread, so callers should run it off the main thread.
            clearPersistentDataOfWorkspace(context, workspaceId)
        }
    }
}
