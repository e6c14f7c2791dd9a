/*
 * Holds app-wide constants and the helpers that decide which files are treated as text and which
 * language id each one gets. isSupportedFile checks an exact lowercase basename first and only
 * then the extension. languageForFile turns a few known basenames into an extension-like key,
 * otherwise it uses the real extension, and languageForExtension resolves either one. isPathUnder
 * compares normalized path strings. No helper keeps state, so they can be called in any order.
 */
package com.seldaro.ai.common

import com.seldaro.ai.SeldaroAiIdentity

/**
 * Default endpoints and limits.
 */
object Constants {

    const val APP_NAME = "Sample Assistant"
    /**
     * A getter, so each read returns the current value of SeldaroAiIdentity.VERSION_NAME instead
     * of a copy fixed when this object was created.
     */
    val APP_VERSION: String get() = SeldaroAiIdentity.VERSION_NAME

    /** Official site and billing. */
    const val DOWNLOAD_URL = "https://app.vendor.example/download/"
    const val BILLING_URL = "https://billing.vendor.example"
    const val PRIVACY_URL = "https://app.vendor.example/privacy"
    const val TERMS_URL = "https://app.vendor.example/terms"

    /** Platform API base URL. */
    const val SELDARO_API_BASE = "https://api.vendor.example"

    /** MCP server HTTP port. */
    const val MCP_HTTP_PORT = 19281

    /** Local REST API port. */
    const val LOCAL_API_PORT = 19280

    /** File upload limits. */
    const val MAX_FILE_SIZE_BYTES = 1024 * 1000

    /** File extensions accepted as text. */
    val supportedExtensions = setOf(
        // JVM & Apple
        "kt", "kts", "swift", "java", "scala", "sc", "groovy",
        // Scripting
        "py", "pyw", "pyi", "js", "jsx", "ts", "tsx", "mjs", "cjs",
        // Systems
        "go", "rs", "c", "h", "cpp", "hpp", "cc", "cxx", "hxx",
        "m", "mm", "cs",
        // Scripting
        "rb", "rake", "gemspec", "php", "dart", "lua", "r",
        // Shell
        "sh", "bash", "zsh", "fish",
        // BEAM
        "ex", "exs", "erl", "hrl",
        // Functional
        "hs", "lhs",
        // Other compiled / interpreted
        "zig", "nim", "nimble", "v", "jl", "pl", "pm",
        // Functional
        "clj", "cljs", "cljc", "edn", "fs", "fsx", "fsi", "ml", "mli",
        // Data & config
        "xml", "json", "yaml", "yml", "toml",
        "properties", "gradle", "plist", "xcconfig", "ini", "cfg", "conf",
        // Infra
        "tf", "hcl", "nix",
        // Web
        "html", "css", "scss", "less", "vue", "svelte", "astro",
        // Docs
        "md", "txt", "rst", "adoc",
        "sql",
        // Build
        "cmake", "makefile", "mk", "bazel", "bzl",
        // Schemas
        "proto", "graphql", "gql", "thrift", "avsc",
        "dockerfile", "env", "editorconfig",
        // Binary-ish text
        "wat", "wast",
    )

    /**
     * Files matched by exact basename.
     * Stored lowercase for case-insensitive lookup.
     */
    val supportedFilenames: Set<String> = setOf(
        "dockerfile", "containerfile",
        "makefile", "gnumakefile",
        "cmakelists.txt",
        "rakefile", "gemfile", "podfile", "vagrantfile", "brewfile",
        "justfile", "procfile",
    )

    fun isSupportedFilename(fileName: String): Boolean {
        // supportedFilenames is stored lowercase, so the input is lowered to match; "Makefile"
        // becomes "makefile" and is accepted.
        val lower = fileName.lowercase()
        return lower in supportedFilenames
    }

    fun isSupportedFile(fileName: String): Boolean {
        // Basenames are checked first because names such as "Dockerfile" have no dot and would
        // otherwise give an empty extension.
        if (isSupportedFilename(fileName)) return true
        // With no dot the default "" is returned, which is not in the set, so "LICENSE" is
        // rejected. "Main.KT" gives "kt" and is accepted, ".env" gives "env", and "a.tar.gz" gives
        // only "gz", which is rejected.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return ext in supportedExtensions
    }

    fun languageForFile(fileName: String): String {
        val name = fileName.lowercase()
        // Only these basenames map to a key. "justfile" and "procfile" pass isSupportedFile but
        // fall through to the extension path here, and with no dot they resolve to "text".
        val byName = when (name) {
            "dockerfile", "containerfile" -> "dockerfile"
            "makefile", "gnumakefile" -> "makefile"
            "cmakelists.txt" -> "cmake"
            "rakefile", "gemfile", "podfile", "vagrantfile", "brewfile" -> "rb"
            else -> null
        }
        // The key goes through languageForExtension rather than being returned as is: "Gemfile"
        // gives "rb" and then "ruby", "CMakeLists.txt" gives "cmake" and then "make", and
        // "Dockerfile" gives "docker".
        if (byName != null) return languageForExtension(byName)
        // "App.TSX" gives "tsx" and then "typescript"; a name with no dot gives "" and then
        // "text".
        return languageForExtension(name.substringAfterLast('.', ""))
    }

    /** Directory names to ignore. */
    val ignoredDirectories = setOf(
        ".git", ".svn", ".hg", ".gradle", ".idea", ".vscode", ".fleet",
        ".build", ".swiftpm", "build", "Build", "out", "dist", "target",
        "node_modules", "vendor", "Pods", ".kotlin", ".konan", "DerivedData",
        ".DS_Store", "__pycache__", ".pytest_cache", ".mypy_cache",
        ".next", ".nuxt", ".cache", "coverage", ".nyc_output",
        "_build", "deps", ".stack-work", ".cabal",
        "zig-cache", "zig-out", ".terraform", "nimcache",
        ".elixir_ls",
    )

    /** True when [path] is [dir] itself or a descendant (handles prefix-collision). */
    fun isPathUnder(path: String, dir: String): Boolean {
        // Backslashes become forward slashes so Windows-style and Unix-style paths compare equal.
        val normPath = path.replace('\\', '/')
        // Trailing slashes are dropped so "src/" and "src" behave the same, and "/" alone becomes
        // "".
        val normDir = dir.replace('\\', '/').trimEnd('/')
        // An empty directory, including one that was only slashes, counts as the root of every
        // path.
        if (normDir.isEmpty()) return true
        if (normPath == normDir) return true
        // The appended slash keeps "src-old/a.kt" from matching dir "src" while "src/a.kt" still
        // matches.
        return normPath.startsWith("$normDir/")
    }

    /** Language ids treated as parsed. */
    val parsedLanguages = setOf(
        "kotlin", "swift", "python", "javascript", "typescript", "java",
        "go", "rust", "c", "cpp", "objc", "ruby", "php", "csharp", "dart",
        "scala", "lua", "shell", "elixir", "haskell", "zig",
    )

    /** Maps a file extension to a language id. */
    fun languageForExtension(ext: String): String = when (ext.lowercase()) {
        "kt", "kts" -> "kotlin"
        "swift" -> "swift"
        "java" -> "java"
        "scala", "sc" -> "scala"
        "groovy" -> "groovy"
        "py", "pyw", "pyi" -> "python"
        "js", "jsx", "mjs", "cjs" -> "javascript"
        "ts", "tsx" -> "typescript"
        "rb", "rake", "gemspec" -> "ruby"
        "go" -> "go"
        "rs" -> "rust"
        "c", "h" -> "c"
        "cpp", "hpp", "cc", "cxx", "hxx" -> "cpp"
        "m", "mm" -> "objc"
        "cs" -> "csharp"
        "php" -> "php"
        "dart" -> "dart"
        "lua" -> "lua"
        "r" -> "r"
        "sh", "bash", "zsh", "fish" -> "shell"
        "ex", "exs" -> "elixir"
        "erl", "hrl" -> "erlang"
        "hs", "lhs" -> "haskell"
        "fs", "fsx", "fsi" -> "fsharp"
        "ml", "mli" -> "ocaml"
        "clj", "cljs", "cljc", "edn" -> "clojure"
        "zig" -> "zig"
        "nim", "nimble" -> "nim"
        "v" -> "vlang"
        "jl" -> "julia"
        "pl", "pm" -> "perl"
        "html", "vue", "svelte", "astro" -> "html"
        "css", "scss", "less" -> "css"
        "md", "rst", "adoc" -> "markdown"
        "json" -> "json"
        "yaml", "yml" -> "yaml"
        "toml" -> "toml"
        "xml", "plist" -> "xml"
        "sql" -> "sql"
        "graphql", "gql" -> "graphql"
        "thrift" -> "thrift"
        "proto" -> "protobuf"
        "avsc" -> "avro"
        "dockerfile" -> "docker"
        "tf", "hcl" -> "hcl"
        "nix" -> "nix"
        "mk", "makefile", "cmake" -> "make"
        "bazel", "bzl" -> "bazel"
        "gradle" -> "gradle"
        "properties", "xcconfig", "ini", "cfg", "conf" -> "properties"
        "wat", "wast" -> "wasm"
        else -> "text"
    }
}
