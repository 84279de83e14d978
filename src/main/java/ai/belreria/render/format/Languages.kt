/*
 * Maps a file to a human-readable language label using two lookup tables. The exact file name is
 * tried first, then the extension that FileMeta derives, so a name entry always wins over an
 * extension entry.
 */
package ai.belreria.render.format

/** Map a file name / extension to a human-readable language name.
 *  Returns null when nothing matches. */
object Languages {
    fun of(meta: FileMeta): String? {
        // Lowercasing lets "Makefile" and "MAKEFILE" both hit the lowercase key "makefile". Names
        // like ".bashrc" need this table because their extension, "bashrc", has no entry in
        // byExtension.
        val byName = byFileName[meta.name.lowercase()]
        if (byName != null) return byName
        // FileMeta.extension is already lowercased text after the last dot, so "Main.KT" gives
        // "kt" and "Kotlin". A name with no dot yields "", which has no key, so the result is
        // null.
        return byExtension[meta.extension]
    }

    /**
     * Keys must be lowercase full names, because they are compared against the whole lowercased
     * file name and never against a path or an extension.
     */
    val byFileName = mapOf(
        "makefile" to "Makefile",
        "dockerfile" to "Dockerfile",
        "cmakelists.txt" to "CMake",
        "gemfile" to "Ruby",
        "rakefile" to "Ruby",
        "vagrantfile" to "Ruby",
        ".gitignore" to "GitIgnore",
        ".gitattributes" to "GitAttributes",
        ".dockerignore" to "DockerIgnore",
        ".editorconfig" to "EditorConfig",
        ".bashrc" to "Shell",
        ".zshrc" to "Shell",
        ".profile" to "Shell",
        ".env" to "Env",
    )

    /**
     * Keys are lowercase and have no leading dot. Only the last segment is looked up, so
     * "a.tar.gz" is checked as "gz".
     */
    val byExtension = mapOf(
        // JVM + popular compiled
        "kt" to "Kotlin", "kts" to "Kotlin",
        "java" to "Java", "scala" to "Scala", "groovy" to "Groovy",
        "gradle" to "Gradle",
        // Web
        "ts" to "TypeScript", "tsx" to "TSX",
        "js" to "JavaScript", "jsx" to "JSX", "mjs" to "JavaScript", "cjs" to "JavaScript",
        // Scripting
        "py" to "Python", "rb" to "Ruby", "go" to "Go", "rs" to "Rust",
        // Systems
        "c" to "C", "h" to "C header", "cpp" to "C++", "cc" to "C++", "cxx" to "C++",
        "hpp" to "C++ header", "hh" to "C++ header", "cs" to "C#",
        "swift" to "Swift", "m" to "Objective-C", "mm" to "Objective-C++",
        // Misc general
        "php" to "PHP", "pl" to "Perl", "lua" to "Lua",
        "r" to "R", "jl" to "Julia", "dart" to "Dart",
        "ex" to "Elixir", "exs" to "Elixir", "erl" to "Erlang", "hs" to "Haskell",
        "clj" to "Clojure", "cljs" to "ClojureScript",
        // Shells
        "sh" to "Shell", "bash" to "Shell", "zsh" to "Shell", "fish" to "Fish",
        "ps1" to "PowerShell",
        "bat" to "Batch", "cmd" to "Batch",
        // SQL + query
        "sql" to "SQL", "graphql" to "GraphQL", "gql" to "GraphQL",
        // CSS + preprocessors
        "css" to "CSS", "scss" to "SCSS", "sass" to "Sass", "less" to "Less",
        // Markup
        "xml" to "XML",
        "svelte" to "Svelte", "vue" to "Vue",
        // DevOps / infra
        "proto" to "Protobuf", "tf" to "Terraform", "hcl" to "HCL",
        "cmake" to "CMake", "mk" to "Makefile", "nix" to "Nix", "zig" to "Zig",
        // Config formats
        "properties" to "Properties", "ini" to "INI", "cfg" to "Config", "conf" to "Config",
        "env" to "Env", "editorconfig" to "EditorConfig",
        // Misc
        "diff" to "Diff", "patch" to "Diff", "tex" to "TeX",
        "vim" to "Vimscript", "asm" to "Assembly", "s" to "Assembly",
    )
}
