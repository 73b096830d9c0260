/*! android.js stand-in 1.0 */
// Stand-in for the backend vendor's segmentation script, which can't be had here; the backend
// stand-in serves it as android/{workspaceId}-android-5.js (state sync) and -android-4.js (event
// sync). ES5, as Rhino 1.7 reads it. It evaluates the cohorts of the native query project in
// stubs/data/queries over the events and environment it is given.

var QUERIES = {
    "1": {checksum: "c-viewer-1", event: "Pageview", min: 1},
    "2": {checksum: "c-shopper-1", event: "purchase", category: "shoes", min: 2},
    "session_reader": {checksum: "c-session-1", event: "Pageview", min: 2, inSession: true},
    "recent_buyer": {checksum: "c-recent-1", event: "purchase", min: 1, windowMs: 86400000},
    "lookalike": {checksum: "c-lookalike-1", model: "model-1", above: 0.7},
    "tpd_sports": {checksum: "c-tpd-1", provider: "provider-1", segment: "sports"}
};
var QUERY_IDS = ["1", "2", "session_reader", "recent_buyer", "lookalike", "tpd_sports"];

function eventTime(event) {
    return typeof event.time === "number" ? event.time : Date.parse(event.time);
}

function matchesOf(state) {
    return state && state.matches ? state.matches : [];
}

// Rebuilds each query's matches from events: [time, session id] of every event that it counts.
function matchEvents(events, into) {
    for (var i = 0; events && i < events.length; i++) {
        var event = events[i];
        for (var q = 0; q < QUERY_IDS.length; q++) {
            var id = QUERY_IDS[q], query = QUERIES[id];
            if (query.event !== event.name) continue;
            if (query.category && !(event.properties && event.properties.category === query.category)) continue;
            into[id] = (into[id] || []).concat([[eventTime(event), event.session_id || null]]);
        }
    }
    return into;
}

// One query manager per user. eventSync states carry an id and tags; state sync ones don't.
function QueryManager(eventSync) {
    this.eventSync = eventSync;
    this.own = {};
    this.external = {};
    this.env = {segments: {}, lookalikeModels: {}};
    this.sent = {};
}

QueryManager.prototype.queryIds = function () {
    return QUERY_IDS;
};

QueryManager.prototype.result = function (id) {
    var query = QUERIES[id], env = this.env, segments = env.segments || {};
    if (query.provider) {
        return !!(segments[query.provider] && segments[query.provider][query.segment]);
    }
    if (query.model) {
        var model = (env.lookalikeModels || {})[query.model];
        if (!model) return false;
        var weights = model["1p"] || {}, score = weights["const"] || 0, own = segments["1p"] || {};
        for (var segment in own) if (own[segment] && weights[segment]) score += weights[segment];
        return 1 / (1 + Math.exp(-score)) > query.above;
    }
    var all = (this.own[id] || []).concat(this.external[id] || []), count = 0, now = new Date().getTime();
    for (var i = 0; i < all.length; i++) {
        if (query.inSession && all[i][1] !== env.sessionId) continue;
        if (query.windowMs && all[i][0] < now - query.windowMs) continue;
        count++;
    }
    return count >= query.min;
};

QueryManager.prototype.state = function (id) {
    var query = QUERIES[id], result = this.result(id), activations = {};
    // A third-party query activates its segment for its provider while the user is in it.
    if (query.provider && result) activations[query.provider] = [query.segment];
    var state = {checksum: query.checksum, state: {matches: this.own[id] || []},
        result: {result: result}, activations: activations};
    if (this.eventSync) {
        state.id = id;
        state.tags = ["segment"];
    }
    return state;
};

// Tells the SDK the states that changed since the last call.
QueryManager.prototype.notify = function () {
    var changed = {}, any = false;
    for (var q = 0; q < QUERY_IDS.length; q++) {
        var id = QUERY_IDS[q], text = JSON.stringify(this.state(id));
        if (this.sent[id] !== text) {
            changed[id] = JSON.parse(text);
            this.sent[id] = text;
            any = true;
        }
    }
    if (any) SDK.state_change(JSON.stringify(changed));
};

QueryManager.prototype.updateEnvironment = function (environment) {
    if (environment) {
        for (var key in environment) if (environment[key] !== null && environment[key] !== undefined) this.env[key] = environment[key];
    }
    this.notify();
};

// Stored states of the current checksum are kept; the other queries are rebuilt from the events
// cache. Every state is told to the SDK again.
QueryManager.prototype.init = function (states, environment, eventsCache) {
    var rebuilt = matchEvents(eventsCache, {});
    this.readExternal(this.extStateMap);
    this.sent = {};
    for (var q = 0; q < QUERY_IDS.length; q++) {
        var id = QUERY_IDS[q], stored = states && states[id];
        this.own[id] = stored && stored.checksum === QUERIES[id].checksum ? matchesOf(stored.state) : (rebuilt[id] || []);
    }
    this.updateEnvironment(environment);
};

QueryManager.prototype.process = function (events) {
    try {
        var added = matchEvents(events, {});
        for (var id in added) this.own[id] = (this.own[id] || []).concat(added[id]).slice(-100);
    } catch (e) {
        SDK.errors("Events not processed: " + e);
    }
    this.notify();
};

// What this device adds since the last state sent, as {query: {checksum: state}}.
QueryManager.prototype.calculateDelta = function (current, lastSent) {
    var delta = {};
    for (var id in current) {
        var state = current[id], last = lastSent && lastSent[id];
        if (!QUERIES[id] || !state || !state.state) continue;
        if (last && last.checksum === state.checksum && JSON.stringify(last.state) === JSON.stringify(state.state)) continue;
        delta[id] = {};
        delta[id][state.checksum] = state.state;
    }
    return JSON.stringify(delta);
};

// Other devices' states, {query: state}; the server's form {query: {checksum: state}} is read too.
QueryManager.prototype.readExternal = function (external) {
    var kept = {};
    for (var id in external || {}) {
        if (!QUERIES[id] || !external[id]) continue;
        var state = external[id][QUERIES[id].checksum] || external[id];
        if (state.matches) {
            kept[id] = state;
            this.external[id] = state.matches;
        }
    }
    return kept;
};

QueryManager.prototype.updateExternalState = function (external) {
    var kept = this.readExternal(external);
    this.notify();
    return JSON.stringify(kept);
};

QueryManager.prototype.migrateDirect = function (legacy) {
    var direct = {};
    for (var id in legacy || {}) {
        // Legacy states keep only the start of the checksum.
        if (QUERIES[id] && legacy[id] && QUERIES[id].checksum.indexOf(legacy[id].checksum) === 0) direct[id] = matchesOf(legacy[id].state);
    }
    return direct;
};

QueryManager.prototype.migrateViaEventsCache = function (environment, eventsCache) {
    this.updateEnvironment(environment);
    return matchEvents(eventsCache, {});
};

// The migrated matches become external state; the internal states start empty.
QueryManager.prototype.mergeMigratedStates = function (legacy, direct, cache) {
    var internal = {}, external = {};
    for (var q = 0; q < QUERY_IDS.length; q++) {
        var id = QUERY_IDS[q], matches = (direct && direct[id]) || (cache && cache[id]) || [];
        this.own[id] = [];
        this.external[id] = matches;
        internal[id] = {checksum: QUERIES[id].checksum, state: null, result: {result: this.result(id)}, activations: {}};
        external[id] = {};
        external[id][QUERIES[id].checksum] = {matches: matches};
    }
    return [internal, external];
};

function create() {
    return new QueryManager(false);
}

// Event sync: the same queries through global functions.
var eventSyncManager = null;

function query_ids() {
    return QUERY_IDS;
}

function init(queryStates, environment, eventsCache) {
    eventSyncManager = new QueryManager(true);
    eventSyncManager.init(queryStates, environment, eventsCache);
}

function process_events(events) {
    eventSyncManager.process(events);
}

function update_environment(environment) {
    eventSyncManager.updateEnvironment(environment);
}
