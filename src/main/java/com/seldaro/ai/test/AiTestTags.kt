package com.seldaro.ai.test

/**
 * Stable `testTag`s / `contentDescription`s for the AI workstation.
 *
 * ### The contract
 * A UI test finds a control by one of THESE identifiers, never by visible
 * text. Visible text changes with every wording pass, language, and
 * regional variant, so matching on it would break tests for reasons that
 * have nothing to do with the app's actual behavior.
 *
 * ### One shared contract, not one copy per screen
 * Defining the tags centrally, keyed by this object rather than ad-hoc
 * `"ai.perf." + name` string concatenation scattered across files, lets
 * every view and its tests code against the same stable names.
 *
 * Tags ending in `_PREFIX` are open-ended: the caller appends an id
 * (model, metric, host, step, …) to form the full tag.
 *
 * One object per view keeps a broken rename/typo local to one grep-able
 * place.
 */
object AiTestTags {

    /** Models view, including the lineage panel and its retrain entry point. */
    object Models {
        /** Each model row: `ROW_PREFIX + modelId`. */
        const val ROW_PREFIX = "ai.models.row."

        /** "Open Chat" action, per model row: `ai.models.chat.<modelId>`. */
        const val CHAT_PREFIX = "ai.models.chat."

        /** Compare action, per model row. */
        const val COMPARE_PREFIX = "ai.models.compare."

        /** Convert action, per model row. */
        const val CONVERT_PREFIX = "ai.models.convert."

        /** Notice shown in place of the inventory while quarantined. */
        const val QUARANTINE_NOTICE = "ai.models.quarantined"

        /** Import entry point. */
        const val IMPORT = "ai.models.import"

        /** Model registry panel container. */
        const val REGISTRY = "ai.models.registry"

        /** "Re-hash" action, per model row. */
        const val REHASH_PREFIX = "ai.models.rehash."

        /** Trained-model lineage panel, per model. */
        const val LINEAGE_PREFIX = "ai.models.lineage."

        /** "Retrain with changes" action, per model. */
        const val RETRAIN_PREFIX = "ai.models.retrain."
    }

    /** Fine-tuning view. */
    object Training {
        /**
         * These are const vals, so each value is inlined wherever it is used. App code and tests
         * stay in step only while both reference the constant rather than a copied literal.
         */
        const val ROOT = "ai.training.root"
        const val NEW_TRAINING = "ai.training.new"

        /** Confirm-import button on the training wizard — its own tag
         *  rather than reusing [START], so import and start-training are
         *  two different tags. */
        const val IMPORT_CONFIRM = "ai.training.import.confirm"
        const val START = "ai.training.start"
        /**
         * CANCEL_NOW, CANCEL_CHECKPOINT and JOB_CANCEL are three distinct tags. A test for one
         * cancel path will not find the others.
         */
        const val CANCEL_NOW = "ai.training.cancel.now"
        const val CANCEL_CHECKPOINT = "ai.training.cancel.checkpoint"
        const val RUNS_LIST = "ai.training.runs"
        /**
         * The trailing dot keeps row tags apart from RUNS_LIST, RUNS_EMPTY and the filter tabs.
         * "ai.training.run.<id>" can never begin with "ai.training.runs", so a row cannot be
         * confused with the list or its filters.
         */
        const val RUN_ROW_PREFIX = "ai.training.run."
        const val RUNS_EMPTY = "ai.training.runsEmpty"

        /** Training job detail screen, with its tabs and a main-pane state
         *  tag for tests that can not rely on visible text. */
        const val JOB_DETAIL = "ai.training.job"
        /**
         * JOB_DETAIL is a leading substring of this prefix and of every other "ai.training.job."
         * tag, so a test that matches tags by prefix rather than exactly would also hit tabs,
         * state, error and the job actions. Match exact strings; only the *_PREFIX values are
         * meant to be completed with an id.
         */
        const val JOB_TAB_PREFIX = "ai.training.job.tab."
        const val JOB_STATE = "ai.training.job.state"
        const val JOB_ERROR = "ai.training.job.error"

        /** Tag for the `Import model` affordance. */
        const val IMPORT_MODEL = "ai.training.importModel"

        /** The model picker's hosted-models tab, per host:
         *  `"$HOST_PREFIX" + hostId`. */
        const val HOST_PREFIX = "ai.training.host."

        /** An error from a model host's fetch. */
        const val HOST_ERROR = "ai.training.hostError"

        /** One of the picker's base-source tabs: `"$BASE_TAB_PREFIX" +
         *  sourceId`. */
        const val BASE_TAB_PREFIX = "ai.training.base.tab."

        /** Base model repository input. */
        const val BASE_REPO = "ai.training.base.repo"

        /** Wizard revision picker. */
        const val BASE_REVISION = "ai.training.base.revision"

        /** Resolve action for the chosen base model. */
        const val BASE_RESOLVE = "ai.training.base.resolve"

        /** The "mode the device cannot run" notice. */
        const val DESKTOP_ONLY = "ai.training.desktopOnly"

        /** Action to set up the training runtime. */
        const val SETUP_RUNTIME = "ai.training.setupRuntime"

        /** Start is blocked. */
        const val START_BLOCKED = "ai.training.startBlocked"

        /** The training wizard container. */
        const val WIZARD = "ai.training.wizard"

        /** Stable focus target for the wizard gate explanation. */
        const val WIZARD_GATE_REASON = "ai.training.wizard.gateReason"

        /** Wizard step identity: `"$WIZARD_STEP_PREFIX" + stepId`. */
        const val WIZARD_STEP_PREFIX = "ai.training.wizard.step."

        /** Wizard visible next action. Stable across steps so tests do
         *  not depend on each heading's wording. */
        const val WIZARD_NEXT = "ai.training.wizard.next"

        /** Wizard visible back action. */
        const val WIZARD_BACK = "ai.training.wizard.back"

        /** Wizard close/dismissal action. */
        const val WIZARD_CLOSE = "ai.training.wizard.close"

        /**
         * These share the "ai.training.dataset." namespace with DATA_SOURCE_PREFIX. Inspect and
         * report are fixed tags, while source checkboxes get an id appended.
         */
        const val DATASET_INSPECT = "ai.training.dataset.inspect"
        const val DATASET_REPORT = "ai.training.dataset.report"

        /** Rate-reply buttons: `"$RATE_REPLY_PREFIX" + id`. */
        const val RATE_REPLY_PREFIX = "ai.training.rateReply."

        /** Typed correction field. */
        const val CORRECTION_FIELD = "ai.training.correction"

        /** Per-source checkbox on the wizard's data step:
         *  `"$DATA_SOURCE_PREFIX" + sourceId`. */
        const val DATA_SOURCE_PREFIX = "ai.training.dataset.source."

        /** An import field's review checkbox: `"$FIELD_PREFIX" +
         *  fieldId`. */
        const val FIELD_PREFIX = "ai.training.field."

        /** One of the options rows: `"$OPTION_PREFIX" + optionId`. */
        const val OPTION_PREFIX = "ai.training.option."

        /** Why an option is blocked: `"$OPTION_REASON_PREFIX" +
         *  optionId`. */
        const val OPTION_REASON_PREFIX = "ai.training.optionReason."

        /** The wizard's compact run-status strip. */
        const val STATUS_STRIP = "ai.training.statusStrip"

        /** `Advanced...` toggle on the wizard's settings step. */
        const val ADVANCED_TOGGLE = "ai.training.settings.advanced"

        /** The access-token environment line. */
        const val HF_TOKEN_ENV_LINE = "ai.training.hfToken.envLine"

        /** The HF token status row. */
        const val HF_TOKEN_STATUS = "ai.training.hfToken.status"

        /** The token input field. */
        const val HF_TOKEN_FIELD = "ai.training.hfToken.field"

        /** Saves the entered token. */
        const val HF_TOKEN_SAVE = "ai.training.hfToken.save"

        /** Forget the stored credential. */
        const val HF_TOKEN_CLEAR = "ai.training.hfToken.clear"

        /** Capability backend rows: `"$CAPABILITY_BACKEND_PREFIX" +
         *  backendId`. */
        const val CAPABILITY_BACKEND_PREFIX =
            "ai.training.capability.backend."

        /** The "describe this model to start from" block. */
        const val SPEC_OPEN = "ai.training.spec.open"

        /** The describe-it textarea. */
        const val SPEC_TEXT = "ai.training.spec.text"

        /** The unknown-field list. */
        const val SPEC_UNKNOWN_FIELDS = "ai.training.spec.unknownFields"

        /** The review step's JSON view. */
        const val REVIEW_JSON = "ai.training.review.json"

        /** The review step's hash. */
        const val REVIEW_HASH = "ai.training.review.hash"

        /** The review step's issues list. */
        const val REVIEW_ISSUES = "ai.training.review.issues"

        /** The review step's acknowledgement. */
        const val REVIEW_ACK = "ai.training.review.ack"

        /** The watch step's log-following indicator. */
        const val JOB_FOLLOWING = "ai.training.job.following"

        /** Resume action on the job. */
        const val JOB_RESUME = "ai.training.job.resume"

        /** Resume with a smaller profile. */
        const val JOB_RESUME_SMALLER = "ai.training.job.resumeSmaller"

        /** Retrain action on the job. */
        const val JOB_RETRAIN = "ai.training.job.retrain"

        /** Retry registration action. */
        const val JOB_RETRY_REGISTRATION = "ai.training.job.retryRegistration"

        /** Retry export action. */
        const val JOB_RETRY_EXPORT = "ai.training.job.retryExport"

        /** Output name field. */
        const val OUTPUT_NAME = "ai.training.output.name"

        /** Sample prompts on the output card, one per line. */
        const val SAMPLE_PROMPTS = "ai.training.output.samplePrompts"

        /** Per-job compare view — `ai.training.job.compare.<runId>`. */
        const val JOB_COMPARE_PREFIX = "ai.training.job.compare."

        /** Per-sample inspector: `ai.training.sample.<runId>.<index>`. */
        const val SAMPLE_PREFIX = "ai.training.sample."

        /** Filter tabs on the runs list: `"$RUN_FILTER_PREFIX" +
         *  filterId`. */
        const val RUN_FILTER_PREFIX = "ai.training.runs.filter."

        /** The "parked" indicator on a detail screen. */
        const val JOB_PARKED = "ai.training.job.parked"

        /** Cancel action on the job. */
        const val JOB_CANCEL = "ai.training.job.cancel"

        /** Delete action; confirmed with [JOB_DELETE_CONFIRM]. */
        const val JOB_DELETE = "ai.training.job.delete"

        /**
         * This extends JOB_DELETE's value, so a prefix lookup for the delete button also finds the
         * confirm button. Keep the two compared exactly, or the first click may land on the wrong
         * control.
         */
        const val JOB_DELETE_CONFIRM = "ai.training.job.delete.confirm"

        /** Opens the wizard seeded from this run's saved inputs. */
        const val JOB_DUPLICATE = "ai.training.job.duplicate"

        /** Chat action, per job: `"$JOB_CHAT_PREFIX" + id`. */
        const val JOB_CHAT_PREFIX = "ai.training.job.chat."

        /** Back action on the job detail screen. */
        const val JOB_BACK = "ai.training.job.back"

        const val TARGET_DIALOG_CONFIRM = "ai.training.addTarget.confirm"
        const val TARGET_ENDPOINT = "ai.training.addTarget.endpoint"
        const val TARGET_NAME = "ai.training.addTarget.name"
        /**
         * The dialog's confirm, endpoint and name tags below all begin with this value. Tests
         * locating the opener must use exact matching for the same reason as the job tags.
         */
        const val ADD_TARGET = "ai.training.addTarget"
        const val IMPORT_DIALOG = "ai.training.import.dialog"
        const val IMPORT_PICK_FILE = "ai.training.import.pickFile"
        const val IMPORT_PICK_FOLDER = "ai.training.import.pickFolder"
        const val IMPORT_PATH = "ai.training.import.path"
        const val IMPORT_LICENSE = "ai.training.import.license"
        /**
         * Copy and reference are separate tags for the two import modes, so a test selects a mode
         * by tag rather than by its label.
         */
        const val IMPORT_MODE_COPY = "ai.training.import.copy"
        const val IMPORT_MODE_REFERENCE = "ai.training.import.reference"
        const val IMPORT_CONVERT = "ai.training.import.convert"

        /** Live metric chart. */
        const val METRIC_CHART = "ai.training.metricChart"

        /** Live step/epoch/ETA facts beside the chart. */
        const val JOB_FACTS = "ai.training.job.facts"

        /** Comparison start action and its prompts. */
        const val COMPARE_START = "ai.training.compare.start"
        const val COMPARE_PROMPTS = "ai.training.compare.prompts"
    }

    object Project {
        const val LIST = "ai.project.list"
        const val PREVIEW_PANE = "ai.project.preview"
        const val CONFIRM = "ai.project.confirm"
        const val IMPORT_FAB = "ai.project.importFab"
        const val EMPTY = "ai.project.empty"
    }

    object Context { // Context Explorer tree and detail pane
        const val TREE = "ai.context.tree"
        const val DETAIL_PANE = "ai.context.detail"
    }

    object Architecture { // Architecture graph view
        const val GRAPH = "ai.architecture.graph"
    }

    object Editor { // IDE-lite editor
        const val ROOT = "ai.editor.root"
        const val FILE_TABS = "ai.editor.tabs"
        const val DIRTY_INDICATOR = "ai.editor.dirty"
        const val SAVE_BUTTON = "ai.editor.save"
    }

    object Logs { // Worker logs panel
        const val LIST = "ai.logs.list"
        const val TAIL_TOGGLE = "ai.logs.tail"
    }

    object Perf { // Performance dashboard
        /**
         * This tag covers the whole chart. The individual tiles use METRIC_PREFIX plus an id, so
         * the chart and a tile are never the same tag.
         */
        const val CHART = "ai.perf.chart"

        /**
         * Per-metric KPI tile: `"$METRIC_PREFIX" + metricId`
         * (`timeToFirstToken`, `fullLatency`, …).
         */
        const val METRIC_PREFIX = "ai.perf.metric."
    }

    object Dashboard {
        const val ROOT = "ai.dashboard.root"
        /**
         * This is a single fixed tag on the dashboard. It is separate from Mcp.STATUS_PREFIX,
         * which is per entry, so a dashboard check and an MCP-tab check cannot pick up each
         * other's node.
         */
        const val MCP_STATUS = "ai.dashboard.mcpStatus"
        const val PERF_SUMMARY = "ai.dashboard.perfSummary"
    }

    /** MCP tab. */
    object Mcp {
        /**
         * All four Mcp prefixes take the same appended id. A test can therefore reach the start,
         * stop, restart and status controls of one entry by reusing that suffix.
         */
        const val START_PREFIX = "ai.mcp.start."
        const val STOP_PREFIX = "ai.mcp.stop."
        const val RESTART_PREFIX = "ai.mcp.restart."
        const val STATUS_PREFIX = "ai.mcp.status."
    }

    object Prompt {
        const val LIST = "ai.prompt.list"
        const val ADD_FAB = "ai.prompt.addFab"
        const val TITLE_INPUT = "ai.prompt.title"
        const val BODY_INPUT = "ai.prompt.body"
        const val SAVE = "ai.prompt.save"
    }

    object Settings { // AI settings
        const val MODEL_PROVIDER = "ai.settings.modelProvider"
        /**
         * SAVE, LIST and ROOT are reused as names across several objects, each with a different
         * value. Always qualify by the enclosing object (Settings.SAVE, not Prompt.SAVE), or a
         * test will look for a tag this screen never emits.
         */
        const val SAVE = "ai.settings.save"
    }
}
