/* Stand-in for a VMware server: the HTTPS front of the govmomi simulator (stubs/vsphere/launcher), which forwards
 * each request to it and rewrites each XML reply into the shape that vijava 5.1 reads. */
package vsphere;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.ws.VimStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SdkAdapter {
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
	private static final List<String> BASIC_TYPES = Arrays.asList("String", "Int", "Long", "Short", "Byte", "Boolean", "Double", "Float", "AnyType");

	/* Arguments: port, the launcher's base url, the PKCS12 keystore and its password. */
	public static void main(String[] args) throws Exception {
		char[] password = args[3].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[2])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> forward(exchange, args[1]));
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
	}

	private static void forward(HttpExchange exchange, String backend) throws IOException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(backend + exchange.getRequestURI()).openConnection();
			connection.setRequestMethod(exchange.getRequestMethod());
			for (String header : new String[] { "Content-Type", "SOAPAction", "Cookie" }) {
				String value = exchange.getRequestHeaders().getFirst(header);
				if (value != null) {
					connection.setRequestProperty(header, value);
				}
			}
			byte[] request = exchange.getRequestBody().readAllBytes();
			if (request.length > 0) {
				connection.setDoOutput(true);
				connection.getOutputStream().write(request);
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] reply = in == null ? new byte[0] : in.readAllBytes();
			String type = connection.getContentType();
			if (type != null && type.contains("xml") && reply.length > 0) {
				reply = rewrite(reply);
			}
			for (String header : new String[] { "Content-Type", "Set-Cookie" }) {
				List<String> values = connection.getHeaderFields().get(header);
				if (values != null) {
					exchange.getResponseHeaders().put(header, values);
				}
			}
			exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			exchange.getResponseBody().write(reply);
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(502, -1);
		} finally {
			exchange.close();
		}
	}

	static byte[] rewrite(byte[] reply) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
		for (Element envelopePart : children(document.getDocumentElement())) {
			for (Element answer : children(envelopePart)) {
				String name = answer.getLocalName();
				if (name.equals("Fault")) {
					for (Element part : children(answer)) {
						if (part.getLocalName().equals("detail")) {
							cleanChildren(part, Object.class);
						}
					}
				} else if (name.endsWith("Response")) {
					cleanChildren(answer, returnType(name.substring(0, name.length() - "Response".length())));
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	/* The class of a reply's returnval: the return type of the VimStub method of the same name. */
	private static Class<?> returnType(String operation) {
		for (Method method : VimStub.class.getMethods()) {
			if (method.getName().equalsIgnoreCase(operation)) {
				Class<?> type = method.getReturnType();
				return type.isArray() ? type.getComponentType() : type;
			}
		}
		return null;
	}

	private static void cleanChildren(Element parent, Class<?> type) {
		for (Element child : children(parent)) {
			if (type == null || !clean(child, type)) {
				parent.removeChild(child);
			}
		}
	}

	/* Keeps the element in the shape of its vijava class; false when vijava has no class for it. */
	private static boolean clean(Element element, Class<?> declared) {
		Class<?> type = declared;
		Attr xsiType = null;
		NamedNodeMap attributes = element.getAttributes();
		for (int i = attributes.getLength() - 1; i >= 0; i--) {
			Attr attribute = (Attr) attributes.item(i);
			if (XMLNS.equals(attribute.getNamespaceURI()) && XSI.equals(attribute.getValue()) && !"xsi".equals(attribute.getLocalName())) {
				element.removeAttributeNode(attribute);
			} else if (XSI.equals(attribute.getNamespaceURI()) && "type".equals(attribute.getLocalName())) {
				xsiType = attribute;
			}
		}
		if (xsiType != null) {
			String value = xsiType.getValue();
			element.removeAttributeNode(xsiType);
			element.setAttributeNS(XSI, "xsi:type", value);
			if (value.startsWith("ArrayOf")) {
				String item = value.substring("ArrayOf".length());
				Class<?> itemType = BASIC_TYPES.contains(item) ? String.class : vimClass(item);
				if (itemType == null) {
					return false;
				}
				cleanChildren(element, itemType);
				return true;
			}
			if (!value.contains(":")) {
				type = vimClass(value);
				if (type == null) {
					return false;
				}
			}
		}
		if (type.isArray()) {
			type = type.getComponentType();
		}
		if (type.isPrimitive() || type.isEnum() || type == Object.class || type == ManagedObjectReference.class
				|| !type.getName().startsWith("com.vmware.vim25.") || Calendar.class.isAssignableFrom(type)) {
			return true;
		}
		for (Element child : children(element)) {
			Field field = publicField(type, child.getLocalName());
			if (field == null || !clean(child, field.getType())) {
				element.removeChild(child);
			}
		}
		if (PerfEntityMetric.class.isAssignableFrom(type)) {
			padIntSeries(element);
		}
		return true;
	}

	/* The simulator leaves out zero samples: give each integer series one value per sample. */
	private static void padIntSeries(Element metric) {
		int samples = 0;
		for (Element child : children(metric)) {
			if (child.getLocalName().equals("sampleInfo")) {
				samples++;
			}
		}
		for (Element series : children(metric)) {
			if (series.getLocalName().equals("value") && "PerfMetricIntSeries".equals(series.getAttributeNS(XSI, "type"))) {
				int values = 0;
				for (Element child : children(series)) {
					if (child.getLocalName().equals("value")) {
						values++;
					}
				}
				for (; values < samples; values++) {
					Element zero = series.getOwnerDocument().createElementNS(series.getNamespaceURI(), "value");
					zero.setTextContent("0");
					series.appendChild(zero);
				}
			}
		}
	}

	private static Field publicField(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if ((field.getName().equals(name) || field.getName().equals("_" + name)) && Modifier.isPublic(field.getModifiers())) {
					return field;
				}
			}
		}
		return null;
	}

	private static Class<?> vimClass(String name) {
		try {
			return Class.forName("com.vmware.vim25." + name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static List<Element> children(Node parent) {
		List<Element> result = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				result.add((Element) child);
			}
		}
		return result;
	}
}
