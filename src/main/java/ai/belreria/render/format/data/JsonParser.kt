/*
 * Parses JSON text into a TreeNode tree by recursive descent over one cursor, pos, which all
 * Parser methods share. parse skips whitespace, reads one value and rejects anything left after
 * it. parseValue picks a branch from the next character. Objects and arrays call parseValue again
 * for each child and pass the child's key down, so every node carries its own name. Every error
 * goes through fail, which throws JsonException with the line where the cursor stopped.
 */
package ai.belreria.render.format.data

/**
 * 递归下降 JSON 解析器，产出 [TreeNode] 语义树。保留原始数字文本、转义序列还原为
 * Unicode 字符。解析失败抛出带行号的异常。
 */
object JsonParser {

    fun parse(text: String): TreeNode {
        val p = Parser(text)
        p.skipWhitespace()
        val root = p.parseValue("root")
        p.skipWhitespace()
        // Rejects input like "{} x", so only one top-level value is accepted.
        if (!p.atEnd) p.fail("unexpected trailing content")
        return root
    }

    class JsonException(message: String, val line: Int) : Exception("line $line: $message")

    private class Parser(val text: String) {
        var pos = 0
        val atEnd get() = pos >= text.length

        fun fail(message: String): Nothing {
            // Lines count from 1: one plus the newlines before pos, so an error at the start of
            // the third line reports 3.
            val line = text.take(pos).count { it == '\n' } + 1
            throw JsonException(message, line)
        }

        fun skipWhitespace() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }

        fun peek(): Char {
            if (atEnd) fail("unexpected end of input")
            return text[pos]
        }

        fun expect(c: Char) {
            // Checks and consumes exactly one character, and also fails at end of input.
            if (atEnd || text[pos] != c) fail("expected '$c'")
            pos++
        }

        fun parseValue(key: String): TreeNode {
            skipWhitespace()
            return when (val c = peek()) {
                '{' -> parseObject(key)
                '[' -> parseArray(key)
                '"' -> TreeNode.Leaf(key, parseString(), ValueKind.STRING)
                't' -> { literal("true"); TreeNode.Leaf(key, "true", ValueKind.BOOL) }
                'f' -> { literal("false"); TreeNode.Leaf(key, "false", ValueKind.BOOL) }
                'n' -> { literal("null"); TreeNode.Leaf(key, "null", ValueKind.NULL) }
                else -> {
                    if (c != '-' && !c.isDigit()) fail("unexpected character '$c'")
                    TreeNode.Leaf(key, parseNumber(), ValueKind.NUMBER)
                }
            }
        }

        fun parseObject(key: String): TreeNode {
            expect('{')
            val children = ArrayList<TreeNode>()
            skipWhitespace()
            // An empty object returns at once, so the loop never finds '}' where a key should be.
            if (peek() == '}') { pos++; return TreeNode.Branch(key, children, isArray = false) }
            while (true) {
                skipWhitespace()
                // Keys must be quoted strings, because parseString fails on anything else;
                // repeated keys are kept as separate children in their order.
                val childKey = parseString()
                skipWhitespace()
                expect(':')
                children += parseValue(childKey)
                skipWhitespace()
                when (peek()) {
                    ',' -> pos++
                    '}' -> { pos++; return TreeNode.Branch(key, children, isArray = false) }
                    else -> fail("expected ',' or '}'")
                }
            }
        }

        fun parseArray(key: String): TreeNode {
            expect('[')
            val children = ArrayList<TreeNode>()
            skipWhitespace()
            if (peek() == ']') { pos++; return TreeNode.Branch(key, children, isArray = true) }
            while (true) {
                // Array elements are keyed by index, e.g. the third is "[2]", which pathSegment
                // and joinPath treat as a subscript.
                children += parseValue("[${children.size}]")
                skipWhitespace()
                when (peek()) {
                    ',' -> pos++
                    ']' -> { pos++; return TreeNode.Branch(key, children, isArray = true) }
                    else -> fail("expected ',' or ']'")
                }
            }
        }

        fun parseString(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                if (atEnd) fail("unterminated string")
                // pos moves past the character before it is examined, so after a backslash pos
                // already points at the escape letter.
                when (val c = text[pos++]) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (atEnd) fail("unterminated escape")
                        when (val e = text[pos++]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                if (pos + 4 > text.length) fail("bad unicode escape")
                                val hex = text.substring(pos, pos + 4)
                                // Four hex digits become one UTF-16 char; a surrogate pair comes
                                // as two escapes and is rebuilt by appending both halves in turn.
                                sb.append(hex.toIntOrNull(16)?.toChar() ?: fail("bad unicode escape \\u$hex"))
                                pos += 4
                            }
                            else -> fail("bad escape '\\$e'")
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        fun parseNumber(): String {
            val start = pos
            if (peek() == '-') pos++
            while (!atEnd && (text[pos].isDigit() || text[pos] in ".eE+-")) pos++
            val raw = text.substring(start, pos)
            if (raw.toDoubleOrNull() == null) fail("bad number '$raw'")
            return raw
        }

        fun literal(word: String) {
            // Matches the whole word at pos, so "nul" or "tru" fails here.
            if (!text.startsWith(word, pos)) fail("expected '$word'")
            pos += word.length
        }
    }
}
