package com.samsung.android.rlc.util;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.strategy.TreeStrategy;
import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Value;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;

import java.util.Map;

/**
 * Reads the server's XML answers into the annotated classes of rlc.vo.
 */
public class XMLUtil {

    private static final String TAG = XMLUtil.class.getName();

    /**
     * Reads xml as cls, ignoring elements cls does not name. Null when xml cannot be read.
     */
    public static <T> T fromXML(String xml, Class<T> cls) {
        try {
            // A new Persister on each call; ElementStrategy lets the @Convert on @Element fields
            // take effect.
            Serializer serializer = new Persister(new ElementStrategy());
            return serializer.read(cls, xml, false);
        } catch (Exception e) {
            Log.e(TAG, "[fromXML] Exception : " + e.toString());
            // Callers must handle null; only the exception text is logged.
            return null;
        }
    }

    /**
     * Reads an element's text as it is, and an empty element (<tag/> or <tag></tag>) as "" rather
     * than null. An absent element never reaches it, so its field keeps its initial value.
     */
    public static class EmptyElementConverter implements Converter<String> {

        @Override
        public String read(InputNode node) throws Exception {
            String value = node.getValue();
            // simple-xml gives null for an element with no text.
            return value == null ? "" : value;
        }

        @Override
        public void write(OutputNode node, String value) throws Exception {
            // Mirrors read: null is written as empty text.
            node.setValue(value == null ? "" : value);
        }
    }

    /**
     * AnnotationStrategy for @Element members. simple-xml refuses a @Convert on any other member
     * (the @ElementList retryIntervalList of DeviceApiResponseVO), so those are read by simple-xml
     * itself, a list of String entries.
     */
    private static class ElementStrategy implements Strategy {
        private final Strategy tree = new TreeStrategy();
        private final Strategy annotation = new AnnotationStrategy(tree);

        private Strategy choose(Type type) {
            // Only a @Convert without @Element goes around the annotation strategy; an @Element,
            // with or without @Convert, goes through it.
            if (type.getAnnotation(Convert.class) != null && type.getAnnotation(Element.class) == null) {
                return tree;
            }
            return annotation;
        }

        @Override
        public Value read(Type type, NodeMap<InputNode> node, Map map) throws Exception {
            return choose(type).read(type, node, map);
        }

        @Override
        public boolean write(Type type, Object value, NodeMap<OutputNode> node, Map map) throws Exception {
            // Writing picks the strategy by the same rule, so a member is written the way it is
            // read.
            return choose(type).write(type, value, node, map);
        }
    }
}
