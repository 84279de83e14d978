/*
 * Enumerates the scalar kinds a TreeNode.Leaf records beside its string value.
 */
package ai.belreria.render.format.data

enum class ValueKind { STRING, NUMBER, BOOL, NULL, DATE }
