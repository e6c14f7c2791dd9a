/*
 * Defines the command catalogue: each CommandSpec records a command's path, options, positional
 * args, output mode and whether it mutates, and checks its own shape when constructed. Top-level
 * values initialize in declaration order, so the shared option and arg specs and the value lists
 * built from enums and SpecValues must stay above COMMAND_TREE, which reads them as it is built.
 * COMMANDS_BY_ID indexes the catalogue by id. resolveCommand picks the entry whose path is the
 * longest prefix of the given words: ["train","status","42"] gives train.status with 2 words used,
 * and ["train"] alone gives null. commandGroups lists the distinct first path words.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.training.FeedbackExportFormat
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.Verdict
import com.seldaro.ai.training.spec.SpecValues

/**
 * One command in the catalog.
 *
 * [summary] is one line. [output] and [mutating] describe how the command behaves.
 */
public data class CommandSpec(
    val id: CommandId,
    /** Command path. Never empty. */
    val path: List<String>,
    val summary: String,
    val options: List<OptionSpec> = emptyList(),
    val args: List<ArgSpec> = emptyList(),
    val output: OutputMode = OutputMode.UNARY,
    val mutating: Boolean = false,
) {
    /** The path words separated by spaces. */
    public val invocation: String get() = path.joinToString(" ")

    /**
     * Runs once for every entry as COMMAND_TREE is built, so a malformed entry throws
     * IllegalArgumentException from require the first time the catalogue is initialized, not later
     * when that command is invoked.
     */
    init {
        // resolveCommand compares words.subList(0, path.size) against the path, and commandGroups
        // calls path.first(), which would throw on an empty list. An empty path would also
        // prefix-match every input, so this check keeps both lookups well defined.
        require(path.isNotEmpty()) { "CommandSpec.path must not be empty" }
        // dropLast(1) keeps every arg except the last, so only the final positional may swallow
        // the remaining words. For [key, value] neither is variadic and the check passes. For
        // search's single variadic query, dropLast(1) is empty and none() is true. An empty args
        // list also passes.
        require(args.dropLast(1).none { it.variadic }) {
            "only the final arg of '$invocation' may be variadic"
        }
    }
}

/** Ceiling for `--limit`; a larger value is capped. */
const val LIMIT_MAX = 100

/**
 * This is the default for `train retry --what`, so an absent --what resolves to "auto" through
 * CommandInvocation.optionOrDefault.
 */
const val TRAIN_RETRY_AUTO = "auto"
/**
 * These three constants are listed in TRAIN_RETRY_TARGETS in this order, so the --what help reads
 * "auto | export | registration".
 */
const val TRAIN_RETRY_EXPORT = "export"
const val TRAIN_RETRY_REGISTRATION = "registration"

/**
 * These are not attached to any CommandSpec in COMMAND_TREE. None of the per-command option names
 * below repeat any of these eight names. Five of them carry a one-letter shorthand (j, q, v, y,
 * h). local, remote and endpoint have only their long form.
 */
val GLOBAL_OPTIONS = listOf(
    OptionSpec("json", OptionKind.FLAG, "Emit machine-readable envelopes (stdout; stderr under `mcp serve --stdio`)", shorthand = 'j'),
    OptionSpec("quiet", OptionKind.FLAG, "Suppress progress output on stderr", shorthand = 'q'),
    OptionSpec("verbose", OptionKind.FLAG, "Verbose diagnostics on stderr", shorthand = 'v'),
    OptionSpec("local", OptionKind.FLAG, "Force in-process execution, ignoring a running app"),
    OptionSpec("remote", OptionKind.FLAG, "Require the running app; fail if it is not reachable"),
    OptionSpec("endpoint", OptionKind.STRING, "Local API base URL", valueLabel = "<url>"),
    OptionSpec("yes", OptionKind.FLAG, "Assume yes for confirmation prompts", shorthand = 'y'),
    OptionSpec("help", OptionKind.FLAG, "Show help for this command", shorthand = 'h'),
)

/**
 * This is shared by index build, index status, index clear, search, context and agent run. Because
 * its default is ".", optionOrDefault("repo") returns "." when --repo is not given, rather than
 * null.
 */
private val REPO = OptionSpec("repo", OptionKind.STRING, "Repository root", default = ".", valueLabel = "<dir>")

/**
 * The help text interpolates LIMIT_MAX, so it reads "Maximum results, 0-100; …". With no --limit,
 * intOption("limit") falls back to the declared default "20" and returns 20. A non-numeric value
 * such as "ten" gives null through toIntOrNull. This spec is shared by search, agent runs, train
 * list, knowledge search and knowledge list.
 */
private val LIMIT =
    OptionSpec("limit", OptionKind.INT, "Maximum results, 0-$LIMIT_MAX; a larger value is capped and the payload says so", default = "20", valueLabel = "<n>")

/**
 * search's --mode help is this list joined with " | ", giving "keyword | semantic | hybrid |
 * symbol". Its default "hybrid" is a separate literal, so renaming an entry here does not change
 * that default.
 */
val SEARCH_MODES = listOf("keyword", "semantic", "hybrid", "symbol")

/**
 * This is rendered through oneOf as the help for `train setup --profile`. That option's default
 * "auto" is written as a literal at the option and is not checked against this list here.
 */
val TRAIN_SETUP_PROFILES = SpecValues.PROFILES

/** Derived from the enums' own wire names. */
val TRAIN_LIST_STATES = JobState.entries.map { it.wire }

/**
 * Like TRAIN_LIST_STATES above, this follows the enum's declaration order. A new JobKind entry
 * therefore shows up in the `train list --kind` help with no edit in this file.
 */
val TRAIN_LIST_KINDS = JobKind.entries.map { it.wire }

/**
 * Used both as the oneOf help for `train retry --what` and as the set of names that option
 * documents. The order here is the order shown to the user.
 */
val TRAIN_RETRY_TARGETS = listOf(TRAIN_RETRY_AUTO, TRAIN_RETRY_EXPORT, TRAIN_RETRY_REGISTRATION)

/**
 * Help for `dataset compose --format`. That option's default "sft" is a literal and is not derived
 * from FeedbackExportFormat, so it must stay equal to one of these wire names by hand.
 */
val DATASET_FEEDBACK_FORMATS = FeedbackExportFormat.entries.map { it.wire }

/**
 * Help for `model import --mode`, in ImportMode's declaration order. That option declares no
 * default, so optionOrDefault("mode") returns null when --mode is absent.
 */
val MODEL_IMPORT_MODES = ImportMode.entries.map { it.wire }

/**
 * Help for `model import --task`, taken as-is from SpecValues.TASKS. Like --mode, that option
 * declares no default.
 */
val MODEL_IMPORT_TASKS = SpecValues.TASKS

/**
 * Help for `model rate --verdict`. That option is marked required = true, and its accepted words
 * are the Verdict entries' wire names in declaration order.
 */
val MODEL_RATE_VERDICTS = Verdict.entries.map { it.wire }

/** The training job id positional, shared by the job subcommands. */
private val JOB_ARG = ArgSpec("jobId", "Training job id (from `train list`)")

/** The registry model id positional, shared by six subcommands. */
private val MODEL_ID_ARG = ArgSpec("modelId", "Registry model id (from `model list`)")

/** The warm-start resume overrides, shared by `train run` and `train resume`. */
private val BATCH_SIZE =
    OptionSpec("batch-size", OptionKind.INT, "Per-device batch size for a warm-start resume (keep batch x accumulation equal)", valueLabel = "<n>")

/**
 * Used together with BATCH_SIZE on `train run` and `train resume`. Neither declares a default
 * here, so intOption("grad-accum") returns null when the flag is absent or its value is not an
 * integer.
 */
private val GRAD_ACCUM =
    OptionSpec("grad-accum", OptionKind.INT, "Gradient accumulation steps for a warm-start resume", valueLabel = "<n>")

/** The generation cap shared by `model chat` and `model compare`. */
private val MAX_TOKENS = OptionSpec("max-tokens", OptionKind.INT, "Most tokens to generate per reply", valueLabel = "<n>")

/** The whole command catalogue. */
val COMMAND_TREE: List<CommandSpec> = listOf(
    CommandSpec(
        CommandId("auth.login"), listOf("auth", "login"),
        "Sign in through your browser",
        options = listOf(OptionSpec("email", OptionKind.STRING, "Pre-fill the account email (an OAuth login_hint)", valueLabel = "<addr>")),
        mutating = true,
    ),
    CommandSpec(CommandId("auth.logout"), listOf("auth", "logout"), "Clear stored credentials", mutating = true),
    CommandSpec(CommandId("auth.whoami"), listOf("auth", "whoami"), "Show the signed-in account"),
    CommandSpec(
        CommandId("auth.hf-token"), listOf("auth", "hf-token"),
        "Store the Hugging Face token read from stdin (never argv); storing and --clear ask to confirm",
        options = listOf(
            OptionSpec("clear", OptionKind.FLAG, "Remove the stored token"),
            OptionSpec("status", OptionKind.FLAG, "Say where the token comes from: stored, environment or unset"),
        ),
    ),
    CommandSpec(
        CommandId("index.build"), listOf("index", "build"), "Index a repository for search and grounding",
        options = listOf(REPO, OptionSpec("timeout", OptionKind.INT, "Budget in minutes (0 disables)", valueLabel = "<min>"), OptionSpec("force", OptionKind.FLAG, "Re-index files that are already current — honoured only when a running app serves the command; the in-process backend indexes incrementally and reports forceHonoured: false")),
        output = OutputMode.STREAMING, mutating = true,
    ),
    CommandSpec(CommandId("index.status"), listOf("index", "status"), "Index freshness and counts", options = listOf(REPO)),
    CommandSpec(CommandId("index.clear"), listOf("index", "clear"), "Delete the index for a repository", options = listOf(REPO), mutating = true),
    CommandSpec(
        CommandId("search"), listOf("search"), "Search the index",
        options = listOf(REPO, LIMIT, OptionSpec("mode", OptionKind.STRING, SEARCH_MODES.joinToString(" | "), default = "hybrid")),
        args = listOf(ArgSpec("query", "What to search for", variadic = true)),
    ),
    CommandSpec(
        CommandId("context"), listOf("context"), "Build a Context Pack for a task (the seldaro_context grounding call)",
        options = listOf(REPO, OptionSpec("budget", OptionKind.INT, "Token budget", valueLabel = "<n>")),
        args = listOf(ArgSpec("task", "The task to ground", variadic = true)),
    ),
    CommandSpec(CommandId("agent.list"), listOf("agent", "list"), "List installed agents"),
    CommandSpec(
        CommandId("agent.run"), listOf("agent", "run"), "Run one agent task",
        options = listOf(
            REPO,
            OptionSpec("agent", OptionKind.STRING, "Agent id", valueLabel = "<id>"),
            OptionSpec("prompt", OptionKind.STRING, "Task prompt", valueLabel = "<text>"),
            OptionSpec("prompt-file", OptionKind.STRING, "Read the prompt from a file", valueLabel = "<path>"),
            OptionSpec("model", OptionKind.STRING, "Model id", valueLabel = "<id>"),
            OptionSpec("provider", OptionKind.STRING, "Provider id", valueLabel = "<id>"),
            OptionSpec("output-dir", OptionKind.STRING, "Where to write artifacts", valueLabel = "<dir>"),
            OptionSpec("auto-approve", OptionKind.FLAG, "Apply staged edits without asking"),
            OptionSpec("max-tool-calls", OptionKind.INT, "Tool-call ceiling", default = "50"),
            OptionSpec("max-repair-attempts", OptionKind.INT, "Self-repair attempts", default = "2"),
            OptionSpec("no-index", OptionKind.FLAG, "Skip pre-run indexing"),
        ),
        output = OutputMode.STREAMING, mutating = true,
    ),
    CommandSpec(CommandId("agent.runs"), listOf("agent", "runs"), "List recent agent runs", options = listOf(LIMIT)),
    CommandSpec(
        CommandId("agent.stream"), listOf("agent", "stream"), "Attach to a running agent",
        args = listOf(ArgSpec("runId", "Run id")), output = OutputMode.STREAMING,
    ),
    CommandSpec(CommandId("agent.stop"), listOf("agent", "stop"), "Stop a running agent", args = listOf(ArgSpec("runId", "Run id")), mutating = true),
    CommandSpec(CommandId("edits.list"), listOf("edits", "list"), "List staged edits"),
    CommandSpec(CommandId("edits.show"), listOf("edits", "show"), "Show one staged edit as a diff", args = listOf(ArgSpec("editId", "Edit id"))),
    CommandSpec(CommandId("edits.apply"), listOf("edits", "apply"), "Apply one staged edit", args = listOf(ArgSpec("editId", "Edit id")), mutating = true),
    CommandSpec(CommandId("edits.reject"), listOf("edits", "reject"), "Discard one staged edit", args = listOf(ArgSpec("editId", "Edit id")), mutating = true),
    CommandSpec(CommandId("edits.apply-all"), listOf("edits", "apply-all"), "Apply every staged edit", mutating = true),
    CommandSpec(
        CommandId("mcp.serve"), listOf("mcp", "serve"), "Serve the MCP tool catalogue",
        options = listOf(
            OptionSpec("stdio", OptionKind.FLAG, "Serve over stdio — for a client that spawned this process (Claude Desktop, Zed, Continue, Windsurf, Cline). Needs --local: without it the backend probe hands the spawn to a running app, which has no route for it"),
            OptionSpec("http", OptionKind.FLAG, "Serve over HTTP/SSE — for a client that connects to a port"),
            OptionSpec("client-id", OptionKind.STRING, "Client id for tool-policy selection", valueLabel = "<id>"),
        ),
        output = OutputMode.STREAMING,
    ),
    CommandSpec(CommandId("mcp.tools"), listOf("mcp", "tools"), "List the advertised tool catalogue"),
    CommandSpec(CommandId("mcp.credential"), listOf("mcp", "credential"), "Print this client's MCP credential"),
    CommandSpec(
        CommandId("mcp.config"), listOf("mcp", "config"), "Print MCP client configuration",
        options = listOf(OptionSpec("client", OptionKind.STRING, "claude-desktop | claude-code | cursor | zed | continue-dev | windsurf | cline", valueLabel = "<name>")),
    ),
    CommandSpec(CommandId("serve"), listOf("serve"), "Run the local Seldaro runtime (Local API + MCP) in the foreground", output = OutputMode.STREAMING),
    CommandSpec(
        CommandId("service.install"), listOf("service", "install"),
        "Install `seldaro serve` as a systemd user service (Linux)",
        options = listOf(
            OptionSpec("unit-name", OptionKind.STRING, "Name of the unit file, without .service", default = "seldaro", valueLabel = "<name>"),
            OptionSpec("dry-run", OptionKind.FLAG, "Print the unit, env file and commands without writing"),
        ),
        mutating = true,
    ),
    CommandSpec(
        CommandId("model.list"), listOf("model", "list"), "List models in the local registry (--cloud: the provider catalogue)",
        options = listOf(OptionSpec("cloud", OptionKind.FLAG, "List the provider catalogue instead of the local registry")),
    ),
    CommandSpec(CommandId("model.load"), listOf("model", "load"), "Load a local model", args = listOf(ArgSpec("modelId", "Model id")), mutating = true),
    CommandSpec(CommandId("model.unload"), listOf("model", "unload"), "Unload a local model", args = listOf(ArgSpec("modelId", "Model id")), mutating = true),
    CommandSpec(CommandId("model.pull"), listOf("model", "pull"), "Download a model from the catalogue", args = listOf(ArgSpec("modelId", "Model id")), output = OutputMode.STREAMING, mutating = true),
    CommandSpec(
        CommandId("model.import"), listOf("model", "import"), "Register a GGUF file, split set or Hugging Face directory",
        options = listOf(
            OptionSpec("mode", OptionKind.STRING, oneOf(MODEL_IMPORT_MODES), valueLabel = "<mode>"),
            OptionSpec("name", OptionKind.STRING, "Display name", valueLabel = "<name>"),
            OptionSpec("task", OptionKind.STRING, oneOf(MODEL_IMPORT_TASKS), valueLabel = "<task>"),
            OptionSpec("convert", OptionKind.STRING, "Also convert a HF directory to GGUF: comma-separated quantisations, e.g. q4_k_m,q8_0", valueLabel = "<quants>"),
        ),
        args = listOf(ArgSpec("path", "File or directory (a path on the target host with --remote)")),
        output = OutputMode.STREAMING, mutating = true,
    ),
    CommandSpec(
        CommandId("model.convert"), listOf("model", "convert"), "Convert a registered Hugging Face directory to GGUF (an export job)",
        options = listOf(OptionSpec("artifacts", OptionKind.STRING, "Comma-separated GGUF artifacts, e.g. gguf_q4_k_m,gguf_q8_0", default = "gguf_q4_k_m", valueLabel = "<list>")),
        args = listOf(MODEL_ID_ARG),
        output = OutputMode.STREAMING, mutating = true,
    ),
    CommandSpec(CommandId("model.info"), listOf("model", "info"), "Show one registry model: its record, GGUF header and lineage chain", args = listOf(MODEL_ID_ARG)),
    CommandSpec(CommandId("model.rm"), listOf("model", "rm"), "Remove a model from the registry (a reference never deletes your file)", args = listOf(MODEL_ID_ARG), mutating = true),
    CommandSpec(
        CommandId("model.chat"), listOf("model", "chat"), "Chat with a registry model",
        options = listOf(
            OptionSpec("prompt", OptionKind.STRING, "One user message", valueLabel = "<text>"),
            OptionSpec("messages", OptionKind.STRING, "A JSON array of {role, content} messages, from a file or - for stdin", valueLabel = "< file>"),
            OptionSpec("system", OptionKind.STRING, "A system message to put first", valueLabel = "<text>"),
            MAX_TOKENS,
        ),
        args = listOf(MODEL_ID_ARG), output = OutputMode.STREAMING,
    ),
    CommandSpec(
        CommandId("model.compare"), listOf("model", "compare"), "Generate base-vs-tuned samples side by side (an eval job)",
        options = listOf(
            OptionSpec("to", OptionKind.STRING, "The model to compare against", valueLabel = "<modelId>"),
            OptionSpec("prompts", OptionKind.STRING, "Up to 8 prompts as a JSON array, from a file or - for stdin", required = true, valueLabel = "< file>"),
            MAX_TOKENS,
        ),
        args = listOf(MODEL_ID_ARG), output = OutputMode.STREAMING, mutating = true,
    ),
    CommandSpec(
        CommandId("model.rate"), listOf("model", "rate"), "Rate one reply, optionally with a correction, for the next retrain",
        options = listOf(
            OptionSpec("verdict", OptionKind.STRING, oneOf(MODEL_RATE_VERDICTS), required = true, valueLabel = "<verdict>"),
            OptionSpec("prompt", OptionKind.STRING, "The user message that was answered", valueLabel = "<text>"),
            OptionSpec("output", OptionKind.STRING, "The reply being rated", valueLabel = "<text>"),
            OptionSpec("sample", OptionKind.STRING, "A JSON {prompt, output} object, from a file or - for stdin", valueLabel = "< file>"),
            OptionSpec("correction", OptionKind.STRING, "What the reply should have been", valueLabel = "<text>"),
            OptionSpec("compare-model", OptionKind.STRING, "The model it was compared with", valueLabel = "<id>"),
        ),
        args = listOf(MODEL_ID_ARG), mutating = true,
    ),
    CommandSpec(
        CommandId("train.setup"), listOf("train", "setup"), "Provision the training runtime on this host (downloads several GB)",
        options = listOf(OptionSpec("profile", OptionKind.STRING, oneOf(TRAIN_SETUP_PROFILES), default = "auto", valueLabel = "<profile>"), OptionSpec("build-llama-cpp", OptionKind.FLAG, "Build llama.cpp from source on this host")),
        output = OutputMode.STREAMING, mutating = true,
    ),
    CommandSpec(
        CommandId("train.doctor"), listOf("train", "doctor"), "Report what this host can train and serve (the capability report)",
        options = listOf(OptionSpec("refresh", OptionKind.FLAG, "Re-read the host and re-run the micro-train probes"), OptionSpec("measure-memcg", OptionKind.FLAG, "Measure whether CUDA memory is charged to a cgroup (Linux, CUDA)")),
    ),
    CommandSpec(
        CommandId("train.schema"), listOf("train", "schema"), "Print the training spec JSON Schema, or a bundled example spec",
        options = listOf(OptionSpec("example", OptionKind.STRING, "Print this example spec instead", valueLabel = "<name>")),
    ),
    CommandSpec(
        CommandId("train.validate"), listOf("train", "validate"), "Validate a training spec on the host that would run it",
        options = listOf(OptionSpec("plan", OptionKind.FLAG, "Also resolve it and estimate memory and disk")),
        args = listOf(ArgSpec("spec", "Spec file, or - for stdin")),
    ),
    CommandSpec(
        CommandId("train.start"), listOf("train", "start"), "Queue a training job on the running owner (the app or `serve`)",
        options = listOf(OptionSpec("idempotency-key", OptionKind.STRING, "Replays the earlier job instead of starting a second one", valueLabel = "<key>")),
        args = listOf(ArgSpec("spec", "Spec file, or - for stdin")),
        mutating = true,
    ),
    CommandSpec(
        CommandId("train.run"), listOf("train", "run"), "Run a training job and follow it until it settles (Ctrl-C checkpoints)",
        options = listOf(OptionSpec("resume", OptionKind.STRING, "Resume this job instead of starting one", valueLabel = "<jobId>"), BATCH_SIZE, GRAD_ACCUM),
        args = listOf(ArgSpec("spec", "Spec file, or - for stdin", required = false)),
        output = OutputMode.STREAMING, mutating = true,
    ),
    CommandSpec(
        CommandId("train.watch"), listOf("train", "watch"), "Follow a job's events until it settles",
        options = listOf(OptionSpec("after", OptionKind.INT, "Start after this event sequence number", valueLabel = "<seq>")),
        args = listOf(JOB_ARG),
        output = OutputMode.STREAMING,
    ),
    CommandSpec(
        CommandId("train.list"), listOf("train", "list"), "List training jobs, newest first",
        options = listOf(OptionSpec("state", OptionKind.STRING, oneOf(TRAIN_LIST_STATES), valueLabel = "<state>"), OptionSpec("kind", OptionKind.STRING, oneOf(TRAIN_LIST_KINDS), valueLabel = "<kind>"), LIMIT),
    ),
    CommandSpec(
        CommandId("train.status"), listOf("train", "status"), "Show one job: summary, artifacts, attempts and its latest events",
        options = listOf(OptionSpec("spec", OptionKind.FLAG, "Include the canonical spec (what you edit to retrain)")),
        args = listOf(JOB_ARG),
    ),
    CommandSpec(
        CommandId("train.logs"), listOf("train", "logs"), "Print a job's redacted runner log",
        options = listOf(OptionSpec("tail", OptionKind.INT, "Lines from the end, 1-5000", default = "200", valueLabel = "<n>")),
        args = listOf(JOB_ARG),
    ),
    CommandSpec(
        CommandId("train.cancel"), listOf("train", "cancel"), "Stop a job (checkpoints first unless --now)",
        options = listOf(OptionSpec("now", OptionKind.FLAG, "Stop without writing a checkpoint")),
        args = listOf(JOB_ARG),
        mutating = true,
    ),
    CommandSpec(
        CommandId("train.resume"), listOf("train", "resume"), "Resume an interrupted or cancelled job on the running owner",
        options = listOf(BATCH_SIZE, GRAD_ACCUM),
        args = listOf(JOB_ARG), mutating = true,
    ),
    CommandSpec(
        CommandId("train.retry"), listOf("train", "retry"), "Retry a failed job's export or model registration",
        options = listOf(OptionSpec("what", OptionKind.STRING, oneOf(TRAIN_RETRY_TARGETS), default = TRAIN_RETRY_AUTO, valueLabel = "<what>")),
        args = listOf(JOB_ARG), mutating = true,
    ),
    CommandSpec(CommandId("train.delete"), listOf("train", "delete"), "Delete a settled job's run directory (registered models stay)", args = listOf(JOB_ARG), mutating = true),
    CommandSpec(
        CommandId("dataset.add"), listOf("dataset", "add"), "Add a JSONL dataset (content-addressed; re-adding is a no-op)",
        options = listOf(OptionSpec("name", OptionKind.STRING, "Dataset name (default: the file name)", valueLabel = "<name>")),
        args = listOf(ArgSpec("file", "A .jsonl file (or a .json array, without --name or --remote)")),
        output = OutputMode.STREAMING, mutating = true,
    ),
    CommandSpec(CommandId("dataset.list"), listOf("dataset", "list"), "List datasets"),
    CommandSpec(
        CommandId("dataset.compose"), listOf("dataset", "compose"), "Build a dataset from other datasets and/or a model's rated replies",
        options = listOf(
            OptionSpec("concat", OptionKind.LIST, "A dataset id to include", valueLabel = "<ds-id>"),
            OptionSpec("feedback", OptionKind.STRING, "Turn this model's rated replies into rows", valueLabel = "<modelId>"),
            OptionSpec("format", OptionKind.STRING, oneOf(DATASET_FEEDBACK_FORMATS), default = "sft", valueLabel = "<format>"),
            OptionSpec("name", OptionKind.STRING, "Dataset name", valueLabel = "<name>"),
        ),
        mutating = true,
    ),
    CommandSpec(CommandId("provider.list"), listOf("provider", "list"), "List AI providers and their status"),
    CommandSpec(CommandId("provider.set"), listOf("provider", "set"), "Set the active provider", args = listOf(ArgSpec("providerId", "Provider id")), mutating = true),
    CommandSpec(CommandId("provider.test"), listOf("provider", "test"), "Validate a provider's credentials", args = listOf(ArgSpec("providerId", "Provider id"))),
    CommandSpec(CommandId("knowledge.search"), listOf("knowledge", "search"), "Search team knowledge", options = listOf(LIMIT), args = listOf(ArgSpec("query", "What to search for", variadic = true))),
    CommandSpec(
        CommandId("knowledge.add"), listOf("knowledge", "add"), "Add a knowledge entry",
        options = listOf(OptionSpec("title", OptionKind.STRING, "Entry title", required = true, valueLabel = "<text>")),
        args = listOf(ArgSpec("body", "Entry body", variadic = true)), mutating = true,
    ),
    CommandSpec(CommandId("knowledge.list"), listOf("knowledge", "list"), "List knowledge entries", options = listOf(LIMIT)),
    CommandSpec(CommandId("pack.list"), listOf("pack", "list"), "List domain packs"),
    CommandSpec(CommandId("pack.enable"), listOf("pack", "enable"), "Enable a domain pack", args = listOf(ArgSpec("packId", "Pack id")), mutating = true),
    CommandSpec(CommandId("pack.disable"), listOf("pack", "disable"), "Disable a domain pack", args = listOf(ArgSpec("packId", "Pack id")), mutating = true),
    CommandSpec(CommandId("policy.show"), listOf("policy", "show"), "Show the effective org policy"),
    CommandSpec(CommandId("policy.set"), listOf("policy", "set"), "Set an org policy value", args = listOf(ArgSpec("key", "Policy key"), ArgSpec("value", "New value")), mutating = true),
    CommandSpec(CommandId("status"), listOf("status"), "Show app, server and backend status"),
    CommandSpec(CommandId("config.get"), listOf("config", "get"), "Read a config value", args = listOf(ArgSpec("key", "Config key", required = false))),
    CommandSpec(CommandId("config.set"), listOf("config", "set"), "Write a config value", args = listOf(ArgSpec("key", "Config key"), ArgSpec("value", "New value")), mutating = true),
    CommandSpec(CommandId("config.path"), listOf("config", "path"), "Print config and data locations"),
)

/**
 * associateBy keeps the last spec for any repeated key. A second entry reusing an id would
 * therefore silently replace the earlier one in this map, while both would still stay in
 * COMMAND_TREE and remain reachable through resolveCommand.
 */
val COMMANDS_BY_ID: Map<CommandId, CommandSpec> = COMMAND_TREE.associateBy { it.id }

/**
 * Builds the option help strings for enumerated values: ["sft", "dpo"] becomes "sft | dpo". An
 * empty list yields an empty description. Being a function rather than a value, it can be called
 * from COMMAND_TREE even though it is declared below it.
 */
private fun oneOf(values: List<String>) = values.joinToString(" | ")

/** Longest matching path wins; returns the command and how many words its path used. */
fun resolveCommand(words: List<String>): Pair<CommandSpec, Int>? =
    COMMAND_TREE
        .filter { words.size >= it.path.size && words.subList(0, it.path.size) == it.path }
        .maxByOrNull { it.path.size }
        ?.let { it to it.path.size }

/** Distinct first path segments, in first-appearance order. */
fun commandGroups(): List<String> = COMMAND_TREE.map { it.path.first() }.distinct()
