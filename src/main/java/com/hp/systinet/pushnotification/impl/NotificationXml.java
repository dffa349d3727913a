/*
 * Converts a NotificationDescriptor to and from a small XML form, using the JDK DOM builder and
 * transformer. toXml writes a notification root with the definition id and the recipient flag as
 * attributes. Under it come child elements for the subject, the sender, each additional recipient
 * and each message property, in map order. fromXml parses such a document and rebuilds a
 * descriptor from it. The serializer is not written, so a descriptor read back has none until one
 * is set.
 */
package com.hp.systinet.pushnotification.impl;

import com.hp.systinet.notification.email.MailAddress;
import com.hp.systinet.notification.email.MailAddressType;
import com.hp.systinet.notification.email.MailRecipientType;
import com.hp.systinet.pushnotification.api.NotificationDescriptor;

import java.io.Reader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Writes a notification descriptor as XML and reads it back:
 * <pre>
 * &lt;notification definition="id" useDefinitionRecipients="true"&gt;
 *   &lt;subject&gt;...&lt;/subject&gt;
 *   &lt;sender name="alice" type="USER" addressType="TO"/&gt;
 *   &lt;recipient name="developers" type="GROUP_MEMBERS" addressType="CC"/&gt;
 *   &lt;property name="key"&gt;value&lt;/property&gt;
 * &lt;/notification&gt;</pre>
 */
final class NotificationXml {

    private NotificationXml() {
    }

    static String toXml(NotificationDescriptor<?> descriptor) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("notification");
            doc.appendChild(root);
            root.setAttribute("definition", descriptor.getDefinitionId());
            root.setAttribute("useDefinitionRecipients", String.valueOf(descriptor.isUseDefinitionRecipients()));
            // A null subject or sender is left out rather than written empty, so fromXml leaves
            // that field null again.
            if (descriptor.getSubject() != null) {
                append(root, "subject").setTextContent(descriptor.getSubject());
            }
            if (descriptor.getSender() != null) {
                writeAddress(append(root, "sender"), descriptor.getSender());
            }
            for (MailAddress recipient : descriptor.getAdditionalRecipients()) {
                writeAddress(append(root, "recipient"), recipient);
            }
            // Entries follow the map's iteration order, which is insertion order for the
            // descriptor's LinkedHashMap. A null value gives an empty element, which is read back
            // as an empty string.
            for (Map.Entry<String, String> property : descriptor.getMessageProperties().entrySet()) {
                Element element = append(root, "property");
                element.setAttribute("name", property.getKey());
                element.setTextContent(property.getValue());
            }
            StringWriter out = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without the declaration the output starts directly with the notification element.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            // Any builder or transformer failure is wrapped, naming the definition id.
            throw new IllegalStateException("Cannot write notification descriptor " + descriptor.getDefinitionId(), e);
        }
    }

    static <T> NotificationDescriptor<T> fromXml(Reader reader) {
        Element root;
        try {
            // Any parser or configuration failure becomes an IllegalArgumentException; the root's
            // tag name is not checked.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read notification descriptor", e);
        }
        // Under DOM, a missing attribute reads as an empty string, so a document without
        // definition yields an empty id, not null.
        NotificationDescriptor<T> descriptor = new NotificationDescriptor<T>(root.getAttribute("definition"));
        // Anything but the exact text false, including a missing attribute, keeps true; for
        // example, FALSE yields true.
        descriptor.setUseDefinitionRecipients(!"false".equals(root.getAttribute("useDefinitionRecipients")));
        NodeList children = root.getChildNodes();
        // Only element children count; text and comments are skipped, and unknown tags are
        // ignored. A repeated subject or sender overwrites the earlier one, while recipients and
        // properties accumulate, and a repeated property name keeps the last value.
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            String name = element.getTagName();
            if ("subject".equals(name)) {
                descriptor.setSubject(element.getTextContent());
            } else if ("sender".equals(name)) {
                descriptor.setSender(readAddress(element));
            } else if ("recipient".equals(name)) {
                // Adds to the list the fresh descriptor created, so recipients keep their document
                // order.
                descriptor.getAdditionalRecipients().add(readAddress(element));
            } else if ("property".equals(name)) {
                descriptor.getMessageProperties().put(element.getAttribute("name"), element.getTextContent());
            }
        }
        return descriptor;
    }

    private static Element append(Element parent, String name) {
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        return element;
    }

    private static void writeAddress(Element element, MailAddress address) {
        // Enums are written by name so that readAddress can restore them with valueOf.
        element.setAttribute("name", address.getRecepientName());
        element.setAttribute("type", address.getRecipientType().name());
        element.setAttribute("addressType", address.getMailAddressType().name());
    }

    private static MailAddress readAddress(Element element) {
        String addressType = element.getAttribute("addressType");
        // A missing addressType defaults to TO. A missing or unknown type, or an unknown
        // addressType, makes valueOf throw an IllegalArgumentException.
        return new MailAddress(element.getAttribute("name"), MailRecipientType.valueOf(element.getAttribute("type")),
                addressType.length() == 0 ? MailAddressType.TO : MailAddressType.valueOf(addressType));
    }
}
