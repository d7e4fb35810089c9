package com.wellevel.mxp.module.xml;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.solvador.configuration.ResourceLookup;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML API
 * - XML 파일을 읽고, 쓰고, 수정할 수 있도록 한다.
 * - URI에 의존하지 않으며 다수의 자식 노드를 찾아낼 수 있다.
 */

public class XmlParser implements XmlOperations {

	private DocumentBuilder builder;
	private DocumentBuilderFactory builderFactory;
	private static final String TAG = "MXmlParser";

	private XPath xPath;
	private XPathFactory xPathFactory;

	private Document document;
	private Context context = null;
	private InputStream inputStream = null;

	/**
	 * The context is used by loadDocument when reading assets.
	 */
	public XmlParser(Context context) {
		this.context = context;
	}

	/**
	 * 문서 생성시 xml 형식에 맞는 엘리먼트명을 가진 루트 노드를 생성.
	 * - 본 함수는 새 문서를 생성할 때 반드시 가장 처음으로 호출된다.
	 *
	 * @ param rootName 	xml의 루트 노드
	 * @ return 성공/실패
	 */
	@Override
	public final boolean createDocument(String rootName) {

		// This replaces any current document. xPath is created here because the query methods
		// return null, false or 0 while it is unset.
		try {
			xPathFactory = XPathFactory.newInstance();
			xPath = xPathFactory.newXPath();

			builderFactory = DocumentBuilderFactory.newInstance();
			builder = builderFactory.newDocumentBuilder();
			document = builder.newDocument();
			Element rootElem = document.createElement(rootName);
			document.appendChild(rootElem);

		} catch (ParserConfigurationException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return false;
		}

		return true;
	}

	/**
	 * 작업중이던 xml을 지정된 위치에 파일로 저장한다.
	 *
	 * @ param folderPath
	 *            xml이 위치할 경로
	 * @ param fileName
	 *            xml 파일명 (확장명 포함)
	 * @ return 파일 저장의 성공여부를 반환한다.
	 */
	@Override
	public final boolean saveToFile(String folderPath, String fileName) {
		File output = new File(folderPath, fileName);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transf;
		try {
			transf = tFactory.newTransformer();
			transf.setOutputProperty(OutputKeys.INDENT, "yes");
		} catch (TransformerConfigurationException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return false;
		}

		// The document current at call time is written. INDENT asks the transformer for indented
		// output.
		DOMSource load = new DOMSource(document);
		StreamResult save = new StreamResult(output);
		try {
			transf.transform(load, save);
		} catch (TransformerException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return false;
		}

		return true;
	}

	/**
	 * 문서를 읽는다.
	 *
	 * @ param filePath 	xml이 위치한 경로
	 * @ param fileName 	읽어들일 xml 파일명 (확장명 포함)
	 * @ param fromAssets
	 *            어셋폴더에서 가져오는지 여부
	 * @ return 성공/실패
	 */
	@Override
	public final boolean loadDocument(String filePath, String fileName, boolean fromAssets) {

		// These are created lazily, so loadDocument works without a prior createDocument. An
		// existing builder and xPath are reused.
		if (builderFactory == null)
			builderFactory = DocumentBuilderFactory.newInstance();

		if (builder == null) {

			try {
				builder = builderFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				MXPReportHandler.getInstance().reportException(e);

				LogUtil.log(TAG, e);
				return false;
			}
		}

		if (xPath == null) {
			xPathFactory = XPathFactory.newInstance();
			xPath = xPathFactory.newXPath();
		}

		try {

			if (fromAssets) {
				AssetManager assetmanager = context.getResources().getAssets();
				boolean findFile = false;

				// The literal string "null" is treated like null. Both map to "", which lists and
				// opens from the asset root.
				if (filePath == null || filePath.equals("null"))
					filePath = "";

				String[] fileList = assetmanager.list(filePath);

				int i;
				for (i = 0; i < fileList.length; i++) {

					if (fileList[i].equals(fileName)) {
						// A copy at the same relative path under the app's files directory takes
						// precedence over the bundled asset. The asset listing must still contain
						// the name, so a file that exists only in the files directory is not
						// found.
						File find = new File(context.getFilesDir().getPath() + "/" + filePath, fileName);
						if (find.exists()) {
							document = builder.parse(new File(context.getFilesDir().getPath() + "/" + filePath, fileName));

						} else {
							// At the asset root the name is used alone, with no leading slash,
							// because asset paths are relative.
							inputStream = assetmanager.open(filePath == null || filePath.equals("") ? fileName : filePath + "/" + fileName);
							try {
								document = builder.parse(inputStream);
							} finally {
								inputStream.close();
							}
						}
						findFile = true;
						break;
					}
				}

				// This is reached only when the loop ended without a match. An empty asset listing
				// also lands here.
				if (i == fileList.length && !findFile) {
					LogUtil.log(TAG, "Invalid file path/name");
					return false;
				}

			} else
				document = builder.parse(new File(filePath, fileName));

		} catch (SAXException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return false;
		} catch (IOException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return false;
		}
		return true;
	}

	/**
	 * 작업 중이던 Document 객체를 리턴한다.
	 *
	 * @ return Document xml의 document 객체.
	 */
	public final Document getDocument() {
		return document;
	}

	/**
	 * 지정한 태그를 가진 노드가 있는지 여부를 넘겨준다.
	 * 
	 * @ param node_visible_tag
	 * 		 object태그의 Node_visible_Tag(ex. table/tuple/item0)
	 * @ return boolean
	 * 		 node가 있으면 true 없으면 false
	 */
	public final boolean hasNode(String node_visible_tag) {
		try {
			if (xPath == null)	
				return false;

			// The "//" prefix matches the path at any depth, so "table/tuple/item0" is found under
			// any ancestor. Most other queries anchor at the document root with a single "/".
			XPathExpression xPathExpression = xPath.compile("//" + node_visible_tag);
			NodeList nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

			if (nodeList.getLength() > 0) {
				return true;
			}else
				return false;

		} catch (XPathExpressionException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
		}
		return false;
	}

	/**
	 * 지정한 태그를 가진 노드의 값을 넘겨준다.
	 * 
	 * @ param node_visible_tag

	 * 		 object태그의 Node_visible_Tag(ex. table/tuple/item0)
	 * @ return String
	 * 		 node의 값
	 */
	public final String getNodeText(String node_visible_tag) {
		String value = null;
		try {
			if (xPath == null)
				return null;

			XPathExpression xPathExpression = xPath.compile("//" + node_visible_tag);
			NodeList nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

			
			// Text is returned only when exactly one node matches and it has exactly one child
			// node. Several matches, or an element with mixed content, give null.
			if (nodeList.getLength() == 1 && nodeList.item(0).getChildNodes().getLength() == 1)
				value = nodeList.item(0).getTextContent();
			return value;
		} catch (XPathExpressionException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
		}

		return value;
	}

	/**
	 * 지정한 태그를 가진 노드의 값을 넘겨준다.
	 * 
	 * @ param rootName 		  Xml Data Name. ex)xml 
	 * @ param objectName    	 Object Name. ex)xml 
	 * @ param node_visible_tag  Object Node. ex)xml 
	 * @ return object Text 값을 Return 한다.
	 * 			 node의 값
	 */
	public final String[] getTextValues(String rootName, String objectName, String node_visible_tag) {

		try {
			if (xPath == null)
				return null;

			XPathExpression xPathExpression;

			// The string "null" counts as no root. Root "xml", object "table" and tag "item" build
			// "/xml/table/item/text()". Each text node is a separate entry, so text split by a
			// child element yields several values.
			if (rootName != null && !rootName.equals("null"))
				xPathExpression = xPath.compile("/" + rootName + "/" + objectName + "/" + node_visible_tag + "/" + "text()");
			else
				xPathExpression = xPath.compile("/" + objectName + "/" + node_visible_tag + "/text()");

			NodeList nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

			int length = nodeList.getLength();

			String[] textValues = new String[length];

			for (int i = 0; i < length; i++) {
				textValues[i] = nodeList.item(i).getNodeValue();
			}

			return textValues;

		} catch (XPathExpressionException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return null;
		}
	}

	/**
	 * 지정한 태그를 가진 노드의 속성 값을 넘겨준다.
	 * 
	 * @ param object_name 		Object Name ex)xml 
	 * @ param attribute_key  	attibute key ex)xml 
	 * 
	 * @ return String 
	 * 			 attribute의 값
	 */
	public final String getAttributeValue(String object_name, String attribute_key) {
		String attr_value = null;
		try {
			if (xPath == null)
				return null;

			XPathExpression xPathExpression = xPath.compile("/" + object_name + "/@" + attribute_key);
			// A STRING result is an empty string when the attribute is missing. Null comes back
			// only when the expression fails.
			attr_value = (String) xPathExpression.evaluate(document, XPathConstants.STRING);
			return attr_value;

		} catch (XPathExpressionException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
		}

		return attr_value;
	}

	/**
	 * 지정한 태그를 가진 노드의 속성 값을 넘겨준다.
	 * 
	 * @ param node_visible_tag 				object태그의 Node_visible_Tag(ex. table/tuple/item0)
	 * @ param attribute_key    			 	attribute의 key
	 * @ return String[] 
	 * 					 오브젝트의 속성값을 Return 한다.
	 */
	public final String[] getAttributeValues(String node_visible_tag, String attribute_key) {
		try {
			if (xPath == null)
				return null;

			XPathExpression xPathExpression = xPath.compile("/" + node_visible_tag);
			NodeList nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

			int length = nodeList.getLength();
			int count = 0;
			// The first pass counts the nodes that carry the attribute, to size the array exactly.
			// The second pass fills it in document order. Nodes without the attribute are skipped,
			// so result indices need not match node positions.
			for (int i = 0; i < length; i++) {
				if (nodeList.item(i).getAttributes().getNamedItem(attribute_key) != null)
					count++;
			}

			String[] attr_value = new String[count];

			int index = 0;
			for (int i = 0; i < length; i++) {
				Node namedItem = nodeList.item(i).getAttributes().getNamedItem(attribute_key);
				if(namedItem != null)
					attr_value[index++] = namedItem.getNodeValue();
			}

			return attr_value;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);

			return null;
		}
	}

	/**
	 * 지정한 태그의 fullPath를 넘겨주면 해당하는 객체를 Return한다.
	 * 
	 * @ param node_visible_tag
	 * 			 object태그의 Node_visible_Tag(ex. table/tuple/item0)
	 * @ return Element
	 * 			 지정된 태그의 Element객체 Return
	 */
	public final Element selectElement(String node_visible_tag) {
		Element element = null;
		try {
			if (xPath == null)
				return null;
			XPathExpression xPathExpression = xPath.compile("/" + node_visible_tag);
			// This yields the first match in document order, or null when nothing matches.
			element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);

		} catch (XPathExpressionException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
		}
		return element;
	}


	/**
	 ** 해당 노드의 개수 정보를 반환한다.
	 * @ param tagName 		Xml Root Tag Name
	 * @ param elemName    	Object TagName
	 * @ return int
	 * 			 지정된 노드카운트를 Return한다.
	 */
	public final int countNodes(String tagName, String elemName) {

		try {
			if (xPath == null)
				return 0;

			XPathExpression xPathExpression;

			// The string "null" counts as no root, as in getTextValues.
			if (tagName != null && !tagName.equals("null"))
				xPathExpression = xPath.compile("/" + tagName + "/" + elemName);

			else
				xPathExpression = xPath.compile("/" + elemName);

			NodeList nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

			return nodeList.getLength();

		} catch (XPathExpressionException e) {

			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return 0;
		}
	}

	/**
	 * 지정한 태그의 fullPath를 넘겨주면 해당하는 객체를 Return한다.
	 * 
	 * @ param node_visible_tag
	 * 		특정 노드의 태그(ex. xml/object/table)
	 * @ return Node
	 * 			 Node객체를 Return한다.
	 */
	public final Node selectNode(String node_visible_tag) {
		Node node = null;
		try {
			XPathExpression xPathExpression = xPath.compile("/" + node_visible_tag);
			node = (Node) xPathExpression.evaluate(document, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
		}
		return node;
	}

	/**
	 * 지정한 경로에 해당하는 노드 목록을 반환하며, 실패하면 null을 반환한다.
	 * 
	 * @ param node_visible_tag
	 * 			 node의 태그 Name.
	 * @ return NodeList
	 *          지정한 경로에 해당하는 노드들을 Return 한다.
	 */
	public final NodeList selectNodes(String node_visible_tag) {
		NodeList nodeList = null;
		try {
			if (xPath == null)
			return null;
			XPathExpression xPathExpression = xPath.compile("/" + node_visible_tag);
			nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
		}
		return nodeList;
	}

	/**
	 * 지정된 Element 객체 새 TextNode가 추가된다.
	 * 
	 * @ param element
	 *            Element 객체
	 * @ param text
	 *            텍스트 노드에 넣을 string.
	 * @ return 성공여부
	 */
	public static boolean setElementText(Element element, String text) {
		element.setTextContent(text);
		return true;
	}

	/**
	 * 작업중인 xml 트리에 새 노드를 추가합니다.
	 * 
	 * @ parma 		parent 의 지정된 Nodeset 의 자식요소로서 새 태그가 추가됨.
	 * @ param 		element 추가할 새 태그에 대한 element 객체.
	 * @ return 	성공/실패
	 */
	public static boolean appendElement(Element parent, Element element) {
		parent.appendChild(element);
		return true;
	}
	/**
	 * 해당 속성값으로 대체함.
	 * 
	 * @ param 		attrNode 수정할 속성의 attrNode
	 * @ param 		text 대체할 속성.
	 * 
	 * @ return 	성공/실패
	 */
	public static boolean setAttributeText(Attr attrNode, String text) {
		attrNode.setTextContent(text);
		return true;
	}

	/**
	 * 새 Attr 객체를 해당 element node에 추가.
	 * 
	 * @ param element 		변경할 대상 Element 객체. (이것의 값이 없으면 오류가 남)
	 * @ param attrNode 	추가될 Attri객체.
	 * @ return 	성공/실패
	 */
	public static boolean addAttribute(Element element, Attr attrNode) {
		element.setAttributeNode(attrNode);
		return true;
	}
	/**
	 * 해당 트리에 있는 노드를 지운다.(하위모드 전부 지움)
	 * 
	 * @ param parentTagName
	 * @ param childTagName
	 * @ return 	성공/실패
	 */
	private boolean removeChildNode(String parentTagName, String childTagName) {

		try {
			if (xPath == null)
				return false;

			// The expression is used exactly as given, with no "/" prefix added.
			XPathExpression xPathExpression = xPath.compile(parentTagName);
			NodeList nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node parentNode = nodeList.item(i);
				NodeList childNodes = parentNode.getChildNodes();
				int cCount = childNodes.getLength();
				// Only the first matching child of the first parent that has one is removed. The
				// method returns at once, so the live child list is not walked after it shrinks.
				// It also returns true when nothing matched.
				for (int j = 0; j < cCount; j++) {
					Node child = childNodes.item(j);
					if (child.getNodeName().equals(childTagName)) {
						parentNode.removeChild(child);
						return true;
					}
				}
			}
			return true;
		} catch (XPathExpressionException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return false;
		}

	}
	/**
	 * 해당 트리에 있는 노드를 지운다.(하위모드 전부 지움)::간소화 전용
	 * 
	 * @ param parentElement
	 * @ param childName
	 * @ return 	성공/실패
	 */
	private static boolean removeChildByName(Element parentElement, String childName) {

		try {
			NodeList childNodes = parentElement.getChildNodes();
			int cCount = childNodes.getLength();
			// Only the first child with the name is removed. The method returns true even when
			// none matched.
			for (int i = 0; i < cCount; i++) {
				Node child = childNodes.item(i);
				if (child.getNodeName().equals(childName)) {
					parentElement.removeChild(child);
					return true;
				}
			}
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return false;
		}
	}
	/**
	 * 해당 Element를 삭제
	 * 
	 * @ param 		parentElement
	 * @ param  	childElement 삭제할 Element
	 * @ return 	성공/실패
	 */
	public static boolean removeElement(Element parentElement, Element childElement) {
		try {
			parentElement.removeChild(childElement);
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return false;
		}
	}

	/**
	 * 특정 태그 노드의 attribute를 삭제.
	 * 
	 * @ parma tagName 	xml 파일에서의 element name
	 * @ param attName 	삭제할 속성의 명칭.
	 * @ return 	성공/실패
	 */
	private boolean removeAttributeByPath(String tagName, String attName) {

		try {
			if (xPath == null)
				return false;
			// The expression is used exactly as given, with no "/" prefix added.
			XPathExpression xPathExpression = xPath.compile(tagName);
			Element findElem = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
			findElem.removeAttribute(attName);
			return true;
		}catch (XPathExpressionException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return false;
		}

	}
	/**
	 * 특정 태그 노드의 attribute를 삭제.::간소화용
	 * 
	 * @ parma findElem 	제거할 속성의 Element 객체
	 * @ param attName 	속성의 명칭.
	 * @ return 	성공/실패
	 */
	private static boolean removeAttributeByName(Element findElem, String attName) {
		try {
			findElem.removeAttribute(attName);
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return false;
		}
	}

	public static boolean removeAttributeNode(Element elem, Attr attr) {

		try {
			elem.removeAttributeNode(attr);
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(TAG, e);
			return false;
		}
	}

	// ======================================================
	// for inner application use
	// ======================================================

	public final String getRootName() {
		// This is the name of the document's first child. That is the root element only when no
		// comment or processing instruction comes before it.
		return document.getFirstChild().getNodeName();
	}
	
	public final ArrayList <Node> getChildElements(String node_visible_tag) {
		
		ArrayList <Node> elements = new ArrayList<Node>();
		
		Node node = selectNode(node_visible_tag);
		
		NodeList childNodes = node.getChildNodes();
		
		for (int i = 0; i < childNodes.getLength(); i++) {
			
			// Only element children are kept, so text and whitespace nodes between tags are
			// dropped.
			if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				
				elements.add(childNodes.item(i));
			}
		}
		
		return elements;
	}

	public XmlParser() {
	}

	// ================================================================
	// static functions
	// ================================================================
	public static int getDrawableId(String backgroundImage, Context context) {

		String drawableName = null;
		// The extension is cut at the last dot, so "bg.main.png" looks up "bg.main". getIdentifier
		// returns 0 when no drawable has that name.
		int dot = backgroundImage.lastIndexOf('.');

		drawableName = dot != -1 ? backgroundImage.substring(0, dot) : backgroundImage;
		return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
	}

	public static int[] getDrawableIds(String expression, Context context) {

		// A single value fills all four slots, so "8" gives four 8dp values in pixels. A list
		// fills slots in order, so "4,8" sets the first two and leaves the last two at 0.
		int[] values = { 0, 0, 0, 0 };
		String[] splitedValues = expression.split(",");

		if (splitedValues.length == 1) {
			for (int i = 0; i < 4; i++) {
				values[i] = dpToPx(Integer.parseInt(expression.trim()), context);
			}
		} else {
			for (int i = 0; i < splitedValues.length; i++) {
				values[i] = dpToPx(Integer.parseInt(splitedValues[i].trim()), context);
			}
		}

		return values;
	}

	public static int dpToPx(int dp, Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		// The result is rounded to the nearest pixel. At density 1.5, 3dp is 4.5 and becomes 5px.
		// At density 2.0, 10dp becomes 20px.
		int px = Math.round(dp * displayMetrics.density);
		return px;
	}

	public static int parseColor(String hex) {

		// A missing "#" is added, so "FF0000" becomes "#FF0000". Color.parseColor throws
		// IllegalArgumentException for an unknown format.
		hex = hex.startsWith("#") ? hex : "#" + hex;
		return Color.parseColor(hex);
	}
	
	// ================================================================
	// TextView static functions
	// ================================================================
		
	public static void setTextSizeFromObject(View object, Object attribute) {
		String textSizeValue = attribute.toString();
		// An empty value leaves the size unchanged. The value is a whole number in dp; any other
		// text throws NumberFormatException.
		if (textSizeValue.length() > 0 && object instanceof TextView) {
			((TextView) object).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(textSizeValue));
		}
	}

	public static void setTypefaceFromObject(View object, Object attribute, Context context) {
		String fontValue = attribute.toString();

		if (fontValue.length() > 0 && object instanceof TextView) {
			// The font is tried first as a family name, then as a font file in the assets.
			((TextView) object).setTypeface(ResourceLookup.getTypeface(fontValue, context));
		}

	}
	
	/**
	 * @ TextView 해당 길이 가져오기
	 */
	private static int measureWidth(TextView targetView) {
	    // UNSPECIFIED lets the text report its natural width, unconstrained by the screen or
	    // parent.
	    targetView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	    return targetView.getMeasuredWidth();
	}

	/**
	 * @ TextView 의 크기가 화면크기를 넘어가는지 여부
	 */
	public static boolean isOverflowing(TextView targetView, Context context) {

		boolean is = false;
		
		if(targetView == null || context == null)
			return is;
		
		int marginWidth = measureWidth(targetView);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		int width = 0;

		// Display.getSize exists from API 13. Older releases use getWidth. Both give pixels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}

		// Only text strictly wider than the screen counts; equal width does not.
		if (width < marginWidth)
			is = true;
		return is;
	}
	
	/** 
	 * TextView Marquee Effect
	 */
	public static void startMarquee(TextView targetView, String direction){
		int marginWidth = measureWidth(targetView);
		boolean bApply = false;
		TranslateAnimation animation = null;
		
		// A null direction means "left". Any value other than "left" or "right" starts no
		// animation.
		if (direction == null)
			direction = "left";
		if ("left".equals(direction)) {
			bApply = true;
			// The text starts one parent width to the right and ends 1.02 of its own width to the
			// left, fully past its start. Y never moves.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
					1.0f, Animation.RELATIVE_TO_SELF, -1.02f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
		} else if ("right".equals(direction)) {
			bApply = true;
			// The text starts one own width to the left and ends 2% of its width to the right of
			// its place.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					-1.0f, Animation.RELATIVE_TO_SELF, 0.02f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
		}

		if (bApply) {
			// The duration is 7 ms per measured pixel, so a 300px text takes 2100 ms. This keeps
			// the scroll speed the same for any length. A zero-width text gets a zero duration.
			animation.setDuration(marginWidth * 7);
			animation.setRepeatMode(Animation.RESTART);
			animation.setRepeatCount(Animation.INFINITE);
			targetView.startAnimation(animation);
		}
	}
	
	public static void attachToScrollView(TextView targetView, HorizontalScrollView container){
		// replace the child in the container with the target view
		if(targetView != null && targetView.getAnimation() != null){
			targetView.clearAnimation();

			container.removeAllViews();
			container.addView(targetView);
		}
	}


	private static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		int width = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}
		return width;
	}
}
