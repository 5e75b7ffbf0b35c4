package app.overview

import com.altatix.codemap.fileview.plist.PlistValue
import com.dd.plist.NSArray
import com.dd.plist.NSData
import com.dd.plist.NSDate
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSObject
import com.dd.plist.NSString
import com.dd.plist.PropertyListParser
import java.io.StringReader
import java.util.Base64
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader

/**
 * Parses a plist into the viewer's ordered [PlistValue] tree.
 *
 * Text that starts with `<` is walked as XML through StAX, with DTDs and
 * external entities switched off; anything else is handed to dd-plist and the
 * result converted, with every value on line 1.
 */
object PlistParser {

    /**
     * DTD support and external entities are off, so a DOCTYPE or entity reference in the text
     * never pulls in outside content. The factory is configured once and shared by every parse.
     */
    private val xmlFactory: XMLInputFactory = XMLInputFactory.newFactory().apply {
        setProperty(XMLInputFactory.SUPPORT_DTD, false)
        setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
    }

    fun parse(text: String): PlistValue? {
        // Leading whitespace is ignored when choosing the XML path. Any other format goes to
        // dd-plist as UTF-8 bytes.
        if (!text.trimStart().startsWith("<")) {
            return convert(PropertyListParser.parse(text.toByteArray(Charsets.UTF_8)))
        }
        val reader = xmlFactory.createXMLStreamReader(StringReader(text))
        try {
            while (reader.hasNext()) {
                // Skips the prolog, whitespace, comments and end tags until an element opens.
                if (reader.next() != XMLStreamConstants.START_ELEMENT) continue
                // Skip the <plist> wrapper; the first element inside it is the root value.
                if (reader.localName == "plist") continue
                return parseElement(reader)
            }
            // Reached only when the document has no element besides <plist>.
            return null
        } finally {
            reader.close()
        }
    }

    /** Called with the reader on an element's start tag; returns with it on that element's end tag. */
    private fun parseElement(reader: XMLStreamReader): PlistValue {
        // The line is read before the children, because reading them moves the reader's location
        // forward.
        val line = reader.location.lineNumber
        return when (val name = reader.localName) {
            "dict" -> {
                val children = mutableListOf<Pair<String, PlistValue>>()
                while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
                    // The key's line is taken before elementText moves past the key. Each dict
                    // entry then reports the key's line instead of the value's line.
                    val keyLine = reader.location.lineNumber
                    val key = reader.elementText
                    reader.nextTag() // onto the value, which is the next element of any kind
                    children += key to parseElement(reader).copy(line = keyLine)
                }
                PlistValue("dict", line, children = children)
            }
            "array" -> {
                val children = mutableListOf<Pair<String, PlistValue>>()
                while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
                    // Array items carry an empty key. The inspector relies on that to tell them
                    // apart from dict entries.
                    children += "" to parseElement(reader)
                }
                PlistValue("array", line, children = children)
            }
            "true", "false" -> {
                reader.elementText // steps onto the end tag
                PlistValue("bool", line, name)
            }
            else -> PlistValue(name, line, reader.elementText.trim())
        }
    }

    private fun convert(node: NSObject?): PlistValue? = when (node) {
        null -> null
        is NSDictionary -> PlistValue(
            type = "dict",
            line = 1,
            children = node.keys.mapNotNull { key -> convert(node.objectForKey(key))?.let { key to it } },
        )
        is NSArray -> PlistValue(
            type = "array",
            line = 1,
            children = node.array.mapNotNull { item -> convert(item)?.let { "" to it } },
        )
        is NSNumber -> when {
            // Booleans produce "true" or "false", the same text the XML branch gives. The ATS
            // check compares against that text.
            node.isBoolean -> PlistValue("bool", 1, node.boolValue().toString())
            node.isInteger -> PlistValue("integer", 1, node.longValue().toString())
            else -> PlistValue("real", 1, node.doubleValue().toString())
        }
        is NSDate -> PlistValue("date", 1, node.toString())
        is NSData -> PlistValue("data", 1, Base64.getEncoder().encodeToString(node.bytes()))
        is NSString -> PlistValue("string", 1, node.content)
        else -> PlistValue("string", 1, node.toString())
    }
}
