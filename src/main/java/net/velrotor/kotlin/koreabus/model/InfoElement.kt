/*
 * Base type for route information elements. Each subclass supplies a type, which drives the
 * default sort rank, the similarity check and the heading. The companion toString renders a list
 * as text blocks. It writes a heading only when it differs from the previous element's heading,
 * and indents every line of each element's text by four spaces.
 */
package net.velrotor.kotlin.koreabus.model

open class InfoElement : Comparable<InfoElement> {

    open val type: InfoElementType
        get() = InfoElementType.unknown

    open val orderValue: Int
        get() = type.orderValue

    override fun toString(): String {
        return "unknown"
    }

    /**
     * For example, a section element (1000) against a time element (2000) gives -1000, so the
     * section sorts first.
     */
    override fun compareTo(other: InfoElement): Int {
        return orderValue - other.orderValue
    }

    /**
     * 두 엘리먼트가 비슷한지 판단. 리스트 생성 후 2개 이상의 비슷한 엘리먼트가 있으면 경고
     */
    open fun isSimilarTo(other: InfoElement) : Boolean {
        return type == other.type
    }

    /**
     * Subclasses can use the preceding element to shape their output; the default ignores it.
     */
    open fun toString(previousElement: InfoElement?) : String {
        return toString()
    }

    open fun isValid() : Boolean {
        return false
    }

    companion object {
        
        fun toString(elements: List<InfoElement>): String {
            val result = mutableListOf<String>()
            var previousElement: InfoElement? = null
            fun previousType() : String {
                val previous = previousElement
                // Before the first element this gives the text "null", so the first heading is
                // normally printed.
                return (previous as? TextElement)?.name ?: previous?.type.toString()
            }
            elements.forEach { element ->
                // first line
                var titleline = element.type.toString()
                if (element is TextElement) {
                    // A TextElement with a null name falls back to the type label.
                    titleline = element.name ?: titleline
                }
                // Consecutive elements with the same heading share a single heading line.
                if (titleline != previousType())
                    result.add("$titleline: ")
                // following lines
                val below = element.toString(previousElement).split("\n").map { "    $it" }
                result.addAll(below)
                previousElement = element
            }
            return result.joinToString("\n")
        }
    }
}
