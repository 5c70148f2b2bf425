/*
 * Signs, verifies and inspects XML digital signatures with Apache XML Security, either over the
 * whole document or over one element addressed by its "id" attribute. createXmlSignature parses
 * the source text with getDocument, signs it with the key and certificate taken from the KeyStore,
 * and returns the document serialized back to a string. verifyXmlSignature and getX509Certificates
 * take an already parsed Document and find signatures one of two ways: under the root when no
 * parent XPath is given, or as ds:Signature children of the given parent, each resolved to its
 * signed element through getSignedElement. getTbsElementXPathes lists the paths of all elements
 * carrying "id", in the form that createXmlSignature accepts as tbsElementXPath. In every path
 * that references an element by "#id", the element's "id" attribute is registered as a DOM ID
 * before signing or verifying, so the reference can be resolved.
 */
package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.verifier.Verifier;
import kz.gov.quaberex.provider.utils.verifier.VerifierFlags;
import kz.gov.quaberex.provider.utils.verifier.VerifyXMLSignatureResult;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Представляет методы класса для работы с XML форматом данных.
 */
public class XMLUtil
{
	/**
	 * Charset name used by getDocument to turn the source string into bytes for the parser.
	 */
	private static final String UTF_8_ENCODING = "utf-8";

	/**
	 * Подписывает данные в формате XML.
	 * 
	 * @param xmlSource
	 *            - данные, подлежащие подписи.
	 * @param keyStore
	 *            - содержит личный ключ подписанта.
	 * @param alias
	 *            - псевдоним для доступа к ключу и сертификату подписанта в
	 *            KeyStore'е.
	 * @param password
	 *            - пароль для доступа к ключу и сертификату подписанта.
	 * @param tbsElementXPath
	 *            - XPath к XML-элементу для подписи.
	 * @param signatureParentElementXPath
	 *            - путь XPath для размещения подписи.
	 * @param provider
	 *            - экземпляр Provider'а.
	 * @return
	 * @throws ProviderUtilException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws XMLSecurityException
	 * @throws IOException
	 * @throws TransformerException
	 */
	public static String createXmlSignature(String xmlSource, KeyStore keyStore, String alias, char[] password, String tbsElementXPath, String signatureParentElementXPath, Provider provider) throws ProviderUtilException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, XMLSecurityException, IOException, TransformerException
	{
		// A null or empty tbsElementXPath selects an enveloped signature over the whole document;
		// any other value signs only the element it selects.
		boolean isEmptyTbsElement = tbsElementXPath == null || tbsElementXPath.isEmpty();

		if (!isEmptyTbsElement)
		{
			// The check compares the two XPath strings as text, ignoring case. It is needed
			// because the signature is appended after signing: placing it inside the signed
			// element would change content that has already been digested.
			if (signatureParentElementXPath != null && signatureParentElementXPath.equalsIgnoreCase(tbsElementXPath))
			{
				throw new ProviderUtilException(ProviderUtilExceptionCode.CREATE_XML_SIGNATURE_CONSTRAINT, "При подписи элемента XML," + " элемент подписи не может быть родительским элементом подписи.");
			}
		}
		Document document;

		try
		{
			// Parse errors are logged and rethrown wrapped as UNABLE_TO_PARSE_XML, so callers see
			// a single exception type for bad input.
			document = getDocument(xmlSource);
		} catch (ParserConfigurationException | SAXException | IOException ex)
		{
			Logger.getLogger(XMLUtil.class.getName()).log(Level.SEVERE, null, ex);
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, ex);
		}

		PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password);
		X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
		// The XML-DSig URIs are chosen from the OID of the algorithm that signed the certificate
		// itself. Only the SHA-1 and SHA-256 RSA OIDs map to RSA URIs; every other OID falls
		// through to the GOST URIs.
		String sigAlgOid = x509Certificate.getSigAlgOID();
		String signMethod, digestMethod;
		if (sigAlgOid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()))
		{
			signMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";
			digestMethod = "http://www.w3.org/2001/04/xmldsig-more#sha1";
		}
		else if (sigAlgOid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
		{
			signMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			digestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
		}
		else
		{
			signMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
			digestMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34311";
		}

		// The empty base URI means references are resolved only within this document, by "" or
		// "#id".
		XMLSignature xmlSignature = new XMLSignature(document, "", signMethod);

		if (isEmptyTbsElement)
		{
			// The signature element must already sit under the root before signing, because the
			// enveloped-signature transform removes this element from the digested content.
			// Otherwise the later append would alter the signed data.
			document.getDocumentElement().appendChild(xmlSignature.getElement());

			Transforms transforms = new Transforms(document);
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);

			// The reference URI "" covers the whole document, so its digest depends on both
			// transforms added above.
			xmlSignature.addDocument("", transforms, digestMethod);

			xmlSignature.addKeyInfo(x509Certificate);

			xmlSignature.sign(privateKey);
		}
		else
		{
			XPath xPath = XPathFactory.newInstance().newXPath();
			try
			{
				Element tbsEl = (Element) xPath.evaluate(tbsElementXPath, document, XPathConstants.NODE);
				// DOM getAttribute returns an empty string, not null, when the attribute is
				// absent, which is what the check below relies on.
				String idAttr = tbsEl.getAttribute("id");
				if (idAttr.isEmpty())
				{
					throw new ProviderUtilException(ProviderUtilExceptionCode.CREATE_XML_SIGNATURE_CONSTRAINT, "Указанный для подписи элемент не содержит атрибут 'id'");
				}
				// Without a DTD, an attribute named "id" is not an ID type, so the "#" + id
				// reference built below could not be resolved unless it is registered here.
				tbsEl.setIdAttribute("id", true);

				Transforms transforms = new Transforms(document);
				transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);

				// Only canonicalization is applied here, with no enveloped transform, so the
				// digest covers the referenced element alone.
				xmlSignature.addDocument("#" + idAttr, transforms, digestMethod);

				xmlSignature.addKeyInfo(x509Certificate);

				xmlSignature.sign(privateKey);

				// A null parent XPath puts the signature under the root; an empty string is passed
				// on to XPath evaluation as is.
				if (signatureParentElementXPath != null)
				{
					Element signatureParentElement = (Element) xPath.evaluate(signatureParentElementXPath, document, XPathConstants.NODE);

					signatureParentElement.appendChild(xmlSignature.getElement());
				}
				else
				{
					document.getDocumentElement().appendChild(xmlSignature.getElement());
				}
			} catch (XPathExpressionException e)
			{
				throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, e);
			}

		}

		// The whole document is returned as a string, including the new signature element.
		return getXmlString(document);
	}

	/**
	 * Проверяет подпись XML документа.
	 * 
	 * @param document
	 *            - документ, подлежащий проверке
	 * @param signatureParentElementXPath
	 *            - путь XPath для местонахождения элемента подписи
	 * @param verifierFlags
	 *            - флаг проверизатора, для проверки результатов подписи
	 * @param mapCaCert
	 * @param ocspUrl
	 *            - URL OCSP сервера
	 * @param provider
	 *            - экземпляр Provider'а.
	 * @return
	 * @throws ProviderUtilException
	 * @throws NoSuchAlgorithmException
	 * @throws XMLSecurityException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws CertificateException
	 * @throws CertificateParsingException
	 * @throws OCSPException
	 */
	public static Set<VerifyXMLSignatureResult> verifyXmlSignature(Document document, String signatureParentElementXPath, VerifierFlags verifierFlags, Map<String, X509Certificate> mapCaCert, URL ocspUrl, Provider provider) throws ProviderUtilException, NoSuchAlgorithmException, XMLSecurityException, NoSuchProviderException, IOException, TransformerException, CertificateException, CertificateParsingException, OCSPException
	{
		// A HashSet does not keep insertion order, so results come back in no defined order
		// relative to the signatures.
		Set<VerifyXMLSignatureResult> resultSet = new HashSet<VerifyXMLSignatureResult>();

		boolean isEnveloped = signatureParentElementXPath == null || signatureParentElementXPath.isEmpty();

		if (isEnveloped)
		{
			Element rootEl = document.getDocumentElement();

			// Matching is by literal tag name, so only signatures written with the "ds" prefix are
			// found here.
			NodeList listSignatureEl = rootEl.getElementsByTagName("ds:Signature");

			int length = listSignatureEl.getLength();
			if (length < 1)
			{
				throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SIGNATURE_OUT_OF_BOUND);
			}

			for (int i = 0; i < length; i++)
			{
				// The list walks from the last signature to the first. getElementsByTagName
				// returns a live list and each pass removes one signature, so going backwards
				// keeps the remaining indexes valid. It also means each earlier signature is
				// checked without the signatures appended after it.
				int currentIndex = length - 1 - i;
				Element signatureEl = (Element) listSignatureEl.item(currentIndex);

				XMLSignature signature = new XMLSignature(signatureEl, "");

				KeyInfo ki = signature.getKeyInfo();
				// A signature whose KeyInfo yields no certificate stops the whole call with
				// SIGNER_CERTIFICATE_NOT_FOUND, discarding results already gathered.
				X509Certificate x509Certificate = ki.getX509Certificate();

				VerifyXMLSignatureResult result = new VerifyXMLSignatureResult();

				if (x509Certificate != null)
				{
					if (verifierFlags != null)
					{
						result.setVerifyX509CertifcateResult(Verifier.verifyX509Certificate(x509Certificate, mapCaCert, provider, ocspUrl, verifierFlags));
						// Because of the short-circuit &&, the signature value is checked only
						// when the certificate check passes. A failed certificate check yields
						// invalid without evaluating the signature at all.
						result.setValid(result.getVerifyX509CertifcateResult().isValid() && signature.checkSignatureValue(x509Certificate));
					}
					else
					{
						result.setValid(signature.checkSignatureValue(x509Certificate));
					}

				}
				else
				{
					throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
				}

				// The removal is made on the caller's Document, so after this method returns, the
				// passed document no longer holds its signatures.
				rootEl.removeChild(signatureEl);

				// Each result stores the document as serialized after removing this signature and
				// all later ones. With two signatures, the first result holds one signature and
				// the second holds none.
				result.setXmlDataAsString(getXmlString(document));

				resultSet.add(result);
			}

		}
		else
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			try
			{
				// This context maps every prefix, including any used inside the caller's parent
				// XPath, to the XML-DSig namespace, and "ds" is the only prefix it reports back.
				xpath.setNamespaceContext(new NamespaceContext()
				{
					@Override
					public String getNamespaceURI(String prefix)
					{
						return "http://www.w3.org/2000/09/xmldsig#";
					}

					@Override
					public String getPrefix(String namespaceURI)
					{
						return "ds";
					}

					public Iterator getPrefixes(String namespaceURI)
					{
						return null;
					}
				});
				// For a parent XPath "/doc/sigs", this evaluates "/doc/sigs/ds:Signature", finding
				// only direct children of each matched parent.
				NodeList sigList = (NodeList) xpath.evaluate(signatureParentElementXPath + "/ds:Signature", document, XPathConstants.NODESET);

				for (int i = 0; i < sigList.getLength(); i++)
				{
					Element sigElement = (Element) sigList.item(i);

					// Only the first Reference that has a URI attribute is used, so a signature
					// with several references is matched to one element.
					Element refElement = (Element) xpath.evaluate("ds:SignedInfo/ds:Reference[@URI]", sigElement, XPathConstants.NODE);
					// Only the first "#" is removed, so "#order1" becomes "order1".
					String refURI = refElement.getAttribute("URI").replaceFirst("#", "");

					Element signedEl = getSignedElement(xpath, document, refURI);
					// Registering the found element's "id" as a DOM ID lets XMLSignature resolve
					// the "#" reference during checkSignatureValue.
					signedEl.setIdAttribute("id", true);

					XMLSignature signature = new XMLSignature(sigElement, "");

					KeyInfo ki = signature.getKeyInfo();
					X509Certificate x509Certificate = ki.getX509Certificate();

					VerifyXMLSignatureResult result = new VerifyXMLSignatureResult();

					if (x509Certificate != null)
					{
						if (verifierFlags != null)
						{
							result.setVerifyX509CertifcateResult(Verifier.verifyX509Certificate(x509Certificate, mapCaCert, provider, ocspUrl, verifierFlags));
							result.setValid(result.getVerifyX509CertifcateResult().isValid() && signature.checkSignatureValue(x509Certificate));
						}
						else
						{
							result.setValid(signature.checkSignatureValue(x509Certificate));
						}

					}
					else
					{
						throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
					}

					result.setId(refURI);
					// Here the result holds only the signed element, serialized with indentation,
					// rather than the whole document.
					result.setXmlDataAsString(getXmlString(signedEl));
					resultSet.add(result);
				}

			} catch (XPathExpressionException e)
			{
				throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, e);
			}

		}

		return resultSet;
	}

	/**
	 * Возвращает массив сертификатов подписантов данных.
	 * 
	 * @param document
	 *            - подписанные данные
	 * @param signatureParentElementXPath
	 *            - путь XPath для местонахождения элемента подписи
	 * @param provider
	 *            - экземпляр Provider'а.
	 * @return
	 * @throws ProviderUtilException
	 * @throws XMLSecurityException
	 */
	public static X509Certificate[] getX509Certificates(Document document, String signatureParentElementXPath, Provider provider) throws ProviderUtilException, XMLSecurityException
	{
		List<X509Certificate> resultList = new ArrayList<X509Certificate>();

		boolean isEnveloped = signatureParentElementXPath == null || signatureParentElementXPath.isEmpty();

		if (isEnveloped)
		{
			// the signatures are removed from a copy: the caller's document keeps them
			Element rootEl = ((Document) document.cloneNode(true)).getDocumentElement();

			// Elements come from the copy, so the removals below leave the caller's document
			// unchanged.
			NodeList listSignatureEl = rootEl.getElementsByTagName("ds:Signature");

			int length = listSignatureEl.getLength();

			if (length < 1)
			{
				throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SIGNATURE_OUT_OF_BOUND);
			}

			for (int i = 0; i < length; i++)
			{
				// The reverse order keeps indexes valid in the live list while signatures are
				// removed, and it puts the most recently appended signature's certificate first in
				// the result.
				int currentIndex = length - 1 - i;
				Element signatureEl = (Element) listSignatureEl.item(currentIndex);
				XMLSignature signature = new XMLSignature(signatureEl, "");
				KeyInfo ki = signature.getKeyInfo();
				X509Certificate x509Certificate = ki.getX509Certificate();
				if (x509Certificate != null)
				{
					resultList.add(x509Certificate);
				}
				else
				{
					throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
				}
				rootEl.removeChild(signatureEl);
			}

		}
		else
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			try
			{
				xpath.setNamespaceContext(new NamespaceContext()
				{
					@Override
					public String getNamespaceURI(String prefix)
					{
						return "http://www.w3.org/2000/09/xmldsig#";
					}

					@Override
					public String getPrefix(String namespaceURI)
					{
						return "ds";
					}

					public Iterator getPrefixes(String namespaceURI)
					{
						return null;
					}
				});
				NodeList sigList = (NodeList) xpath.evaluate(signatureParentElementXPath + "/ds:Signature", document, XPathConstants.NODESET);

				for (int i = 0; i < sigList.getLength(); i++)
				{
					Element sigElement = (Element) sigList.item(i);

					Element refElement = (Element) xpath.evaluate("ds:SignedInfo/ds:Reference[@URI]", sigElement, XPathConstants.NODE);
					String refURI = refElement.getAttribute("URI").replaceFirst("#", "");

					// The "id" is registered here too, so the resolution steps match
					// verifyXmlSignature, although only certificates are read.
					Element signedEl = getSignedElement(xpath, document, refURI);
					signedEl.setIdAttribute("id", true);

					XMLSignature signature = new XMLSignature(sigElement, "");

					KeyInfo ki = signature.getKeyInfo();
					X509Certificate x509Certificate = ki.getX509Certificate();

					if (x509Certificate != null)
					{
						resultList.add(x509Certificate);
					}
					else
					{
						throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
					}

				}

			} catch (XPathExpressionException e)
			{
				throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, e);
			}

		}

		// The array keeps the order in which the certificates were collected; it is empty only if
		// the parent XPath matches no signatures.
		return resultList.toArray(new X509Certificate[resultList.size()]);
	}

	/**
	 * Возвращает XPath'ы к элементам в документе.
	 * 
	 * @param document
	 *            - документ для поиска XPath'ов.
	 * @return
	 * @throws XPathExpressionException
	 */
	public static List<String> getTbsElementXPathes(Document document) throws XPathExpressionException
	{
		List<String> resultList = new ArrayList<String>();
		XPath xpath = XPathFactory.newInstance().newXPath();
		// This finds every element with an "id" attribute, in document order, and each becomes one
		// path.
		NodeList nodeList = (NodeList) xpath.evaluate("//*[@id]", document, XPathConstants.NODESET);
		int size = nodeList.getLength();
		for (int i = 0; i < size; i++)
		{
			Node node = nodeList.item(i);
			String result = null;
			while (node != null)
			{
				if (node instanceof Element)
				{
					Element element = (Element) node;
					String idAttribute = element.getAttribute("id");
					// Ancestors without an "id" add only their tag name, while elements that have
					// one add a predicate. For <root><a id="x"/></root>, the walk gives
					// "a[@id='x']", then "root/a[@id='x']", then "#document/root/a[@id='x']".
					String elementName = idAttribute.isEmpty() ? element.getTagName() : element.getTagName() + "[@id='" + idAttribute + "']";
					result = result == null ? elementName : elementName + "/" + result;
				}
				else
				{
					result = result == null ? node.getNodeName() : node.getNodeName() + "/" + result;
				}

				node = node.getParentNode();
			}
			if (result != null)
			{
				// Removing "#document" turns the traced example into "/root/a[@id='x']", an
				// absolute path.
				resultList.add(result.replace("#document", ""));
			}
		}

		return resultList;
	}

	/**
	 * Возвращает элемент документа с атрибутом id, на который ссылается подпись.
	 */
	private static Element getSignedElement(XPath xpath, Document document, String refURI) throws XPathExpressionException, ProviderUtilException
	{
		// The resolver returns refURI for any variable name, and it replaces any resolver set on
		// this shared XPath in an earlier loop pass. Binding the id as a variable keeps quotes
		// inside refURI from changing the expression.
		xpath.setXPathVariableResolver(name -> refURI);
		// Only the first element in document order whose "id" equals refURI is returned.
		Element signedEl = (Element) xpath.evaluate("//*[@id=$id]", document, XPathConstants.NODE);
		if (signedEl == null)
		{
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, "Не найден подписанный элемент с id '" + refURI + "'");
		}
		return signedEl;
	}

	public static Document getDocument(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Any input that contains a DOCTYPE declaration fails to parse with a SAXException, so
		// entity definitions are never processed. The external-entity settings below apply on top
		// of that.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Namespace awareness is needed because signature elements are created and read in the
		// XML-DSig namespace.
		dbf.setNamespaceAware(true);
		DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
		return documentBuilder.parse(new ByteArrayInputStream(xml.getBytes(UTF_8_ENCODING)));

	}

	/**
	 * The default transformer output has no indentation, which keeps the serialized signed
	 * document close to its DOM form.
	 */
	private static String getXmlString(Document document) throws TransformerException, IOException
	{
		try (StringWriter os = new StringWriter())
		{
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer trans = tf.newTransformer();
			trans.transform(new DOMSource(document), new StreamResult(os));
			return os.toString();
		} 
	}

	private static String getXmlString(Element el) throws TransformerException, IOException
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Indentation is applied only to single-element output, the form used for per-element
		// verification results.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		try(StringWriter sw = new StringWriter())
		{
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(el);
			transformer.transform(source, result);
			// getWriter returns sw, so this is the text the transform just wrote.
			return result.getWriter().toString();
		}
	}
}
