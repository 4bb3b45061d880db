/*
 * Registers the release service's XML types with JAXB, so a context built for this package can
 * create and recognise them. Most operations appear as a request class and a response class, each
 * with a no-argument factory method. ArrayOfString, ArrayOfShort, ArrayOfElementData and
 * ElementData are the building blocks these classes nest. The final group of methods pairs the
 * QName constants at the top with element declarations scoped to ElementData, and wraps each child
 * value in a JAXBElement.
 */
package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * The registry annotation makes this class the place where JAXB looks for factory methods and
 * element declarations. A JAXBContext built from this package discovers the wrapper classes
 * through it, so a new operation class left out of this class may be unknown to that context.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Qualified names for ElementData's child elements, all in the same service namespace. Each
     * constant is used by exactly one declaration method below, and its local part must equal the
     * name in that method's annotation.
     */
    private final static QName _ElementDataCheckIndexParent_QNAME = new QName(
            "http://services.talrarex.com", "checkIndexParent");
    private final static QName _ElementDataDescription_QNAME = new QName(
            "http://services.talrarex.com", "description");
    private final static QName _ElementDataId_QNAME = new QName(
            "http://services.talrarex.com", "id");
    private final static QName _ElementDataName_QNAME = new QName(
            "http://services.talrarex.com", "name");
    private final static QName _ElementDataRegExpression_QNAME = new QName(
            "http://services.talrarex.com", "regExpression");
    private final static QName _ElementDataSubType_QNAME = new QName(
            "http://services.talrarex.com", "subType");
    private final static QName _ElementDataType_QNAME = new QName(
            "http://services.talrarex.com", "type");
    /**
     * The only one of these names whose element carries a nested ArrayOfString instead of a text
     * value.
     */
    private final static QName _ElementDataValues_QNAME = new QName(
            "http://services.talrarex.com", "values");

    /**
     * Kept public and argument-free so JAXB can instantiate the registry reflectively.
     */
    public ObjectFactory() {}

    /**
     * Every create method returns a new, empty instance and keeps no state. JAXB may call them
     * while unmarshalling, so adding side effects here would run them once per element read.
     */
    public LoginInSystem createLoginInSystem() {
        return new LoginInSystem();
    }

    /**
     * Response wrappers get their own factory methods, so both directions of an operation are
     * registered with the context.
     */
    public LoginInSystemResponse createLoginInSystemResponse() {
        return new LoginInSystemResponse();
    }

    public GetArchiveDocClassIndecies createGetArchiveDocClassIndecies() {
        return new GetArchiveDocClassIndecies();
    }

    public GetArchiveDocClassIndeciesResponse createGetArchiveDocClassIndeciesResponse() {
        return new GetArchiveDocClassIndeciesResponse();
    }

    /**
     * ArrayOfString is shared by the in3 field of CreateProcess and of CreateProcess1 and by the
     * values element of ElementData, so this one factory serves all of them.
     */
    public ArrayOfString createArrayOfString() {
        return new ArrayOfString();
    }

    public GetIndexesMetaData createGetIndexesMetaData() {
        return new GetIndexesMetaData();
    }

    public GetIndexesMetaDataResponse createGetIndexesMetaDataResponse() {
        return new GetIndexesMetaDataResponse();
    }

    public GetTaskDefsForUser createGetTaskDefsForUser() {
        return new GetTaskDefsForUser();
    }

    public GetTaskDefsForUserResponse createGetTaskDefsForUserResponse() {
        return new GetTaskDefsForUserResponse();
    }

    /**
     * CreateProcess1 is registered separately from CreateProcess because its root element name
     * differs. JAXB picks the class by element name when unmarshalling.
     */
    public CreateProcess1 createCreateProcess1() {
        return new CreateProcess1();
    }

    public CreateProcess1Response createCreateProcess1Response() {
        return new CreateProcess1Response();
    }

    public GetProcessDefsForUser createGetProcessDefsForUser() {
        return new GetProcessDefsForUser();
    }

    public GetProcessDefsForUserResponse createGetProcessDefsForUserResponse() {
        return new GetProcessDefsForUserResponse();
    }

    public TestingAcceptActivity createTestingAcceptActivity() {
        return new TestingAcceptActivity();
    }

    public TestingAcceptActivityResponse createTestingAcceptActivityResponse() {
        return new TestingAcceptActivityResponse();
    }

    public GetPackageId createGetPackageId() {
        return new GetPackageId();
    }

    /**
     * The response's out field has no getter, so service code builds the reply with this factory
     * and setOut.
     */
    public GetPackageIdResponse createGetPackageIdResponse() {
        return new GetPackageIdResponse();
    }

    public SaveDocumentInArchiveShort createSaveDocumentInArchiveShort() {
        return new SaveDocumentInArchiveShort();
    }

    /**
     * A factory-made ArrayOfShort holds a null list until getShort is first called, which then
     * creates an empty one. Callers of the getter therefore always see a list.
     */
    public ArrayOfShort createArrayOfShort() {
        return new ArrayOfShort();
    }

    public SaveDocumentInArchiveShortResponse createSaveDocumentInArchiveShortResponse() {
        return new SaveDocumentInArchiveShortResponse();
    }

    public SaveIndeciesInArchive1 createSaveIndeciesInArchive1() {
        return new SaveIndeciesInArchive1();
    }

    public SaveIndeciesInArchive1Response createSaveIndeciesInArchive1Response() {
        return new SaveIndeciesInArchive1Response();
    }

    public SaveDocumentInArchive createSaveDocumentInArchive() {
        return new SaveDocumentInArchive();
    }

    public SaveDocumentInArchiveResponse createSaveDocumentInArchiveResponse() {
        return new SaveDocumentInArchiveResponse();
    }

    public SaveDocumentInArchiveBase64 createSaveDocumentInArchiveBase64() {
        return new SaveDocumentInArchiveBase64();
    }

    public SaveDocumentInArchiveBase64Response createSaveDocumentInArchiveBase64Response() {
        return new SaveDocumentInArchiveBase64Response();
    }

    public TestingGetActivityID createTestingGetActivityID() {
        return new TestingGetActivityID();
    }

    public TestingGetActivityIDResponse createTestingGetActivityIDResponse() {
        return new TestingGetActivityIDResponse();
    }

    public GetTaskDef createGetTaskDef() {
        return new GetTaskDef();
    }

    public GetTaskDefResponse createGetTaskDefResponse() {
        return new GetTaskDefResponse();
    }

    /**
     * ArrayOfElementData holds the ElementData items whose child elements are declared at the end
     * of this class.
     */
    public ArrayOfElementData createArrayOfElementData() {
        return new ArrayOfElementData();
    }

    public SaveDocumentInArchiveBase64Part createSaveDocumentInArchiveBase64Part() {
        return new SaveDocumentInArchiveBase64Part();
    }

    public SaveDocumentInArchiveBase64PartResponse createSaveDocumentInArchiveBase64PartResponse() {
        return new SaveDocumentInArchiveBase64PartResponse();
    }

    public TestingGetActivityState createTestingGetActivityState() {
        return new TestingGetActivityState();
    }

    public TestingGetActivityStateResponse createTestingGetActivityStateResponse() {
        return new TestingGetActivityStateResponse();
    }

    public SaveDocumentInArchiveShortPart createSaveDocumentInArchiveShortPart() {
        return new SaveDocumentInArchiveShortPart();
    }

    public SaveDocumentInArchiveShortPartResponse createSaveDocumentInArchiveShortPartResponse() {
        return new SaveDocumentInArchiveShortPartResponse();
    }

    public TestingCreateProcess createTestingCreateProcess() {
        return new TestingCreateProcess();
    }

    public TestingCreateProcessResponse createTestingCreateProcessResponse() {
        return new TestingCreateProcessResponse();
    }

    public SaveIndeciesInArchive createSaveIndeciesInArchive() {
        return new SaveIndeciesInArchive();
    }

    public SaveIndeciesInArchiveResponse createSaveIndeciesInArchiveResponse() {
        return new SaveIndeciesInArchiveResponse();
    }

    public CreateProcess createCreateProcess() {
        return new CreateProcess();
    }

    public CreateProcessResponse createCreateProcessResponse() {
        return new CreateProcessResponse();
    }

    public TestingGetProcessState createTestingGetProcessState() {
        return new TestingGetProcessState();
    }

    public TestingGetProcessStateResponse createTestingGetProcessStateResponse() {
        return new TestingGetProcessStateResponse();
    }

    public GetTasksForUser createGetTasksForUser() {
        return new GetTasksForUser();
    }

    public GetTasksForUserResponse createGetTasksForUserResponse() {
        return new GetTasksForUserResponse();
    }

    public SaveIndeciesInArchiveVersion createSaveIndeciesInArchiveVersion() {
        return new SaveIndeciesInArchiveVersion();
    }

    public SaveIndeciesInArchiveVersionResponse createSaveIndeciesInArchiveVersionResponse() {
        return new SaveIndeciesInArchiveVersionResponse();
    }

    public SaveIndeciesInArchiveOCRVersion createSaveIndeciesInArchiveOCRVersion() {
        return new SaveIndeciesInArchiveOCRVersion();
    }

    public SaveIndeciesInArchiveOCRVersionResponse createSaveIndeciesInArchiveOCRVersionResponse() {
        return new SaveIndeciesInArchiveOCRVersionResponse();
    }

    public GetArchiveDocClass createGetArchiveDocClass() {
        return new GetArchiveDocClass();
    }

    public GetArchiveDocClassResponse createGetArchiveDocClassResponse() {
        return new GetArchiveDocClassResponse();
    }

    /**
     * LoginInSystemWithDomain has its own root element name, so it needs its own registration even
     * though it repeats the two LoginInSystem arguments and adds a third.
     */
    public LoginInSystemWithDomain createLoginInSystemWithDomain() {
        return new LoginInSystemWithDomain();
    }

    public LoginInSystemWithDomainResponse createLoginInSystemWithDomainResponse() {
        return new LoginInSystemWithDomainResponse();
    }

    public SaveDocumentInArchivePart createSaveDocumentInArchivePart() {
        return new SaveDocumentInArchivePart();
    }

    public SaveDocumentInArchivePartResponse createSaveDocumentInArchivePartResponse() {
        return new SaveDocumentInArchivePartResponse();
    }

    public GetAllDomains createGetAllDomains() {
        return new GetAllDomains();
    }

    public GetAllDomainsResponse createGetAllDomainsResponse() {
        return new GetAllDomainsResponse();
    }

    public TestingGetConditions createTestingGetConditions() {
        return new TestingGetConditions();
    }

    public TestingGetConditionsResponse createTestingGetConditionsResponse() {
        return new TestingGetConditionsResponse();
    }

    public SaveIndeciesInArchiveOCR createSaveIndeciesInArchiveOCR() {
        return new SaveIndeciesInArchiveOCR();
    }

    public SaveIndeciesInArchiveOCRResponse createSaveIndeciesInArchiveOCRResponse() {
        return new SaveIndeciesInArchiveOCRResponse();
    }

    /**
     * ElementData is both created here and used as the scope class of the declarations that
     * follow. Renaming or moving it therefore means updating every scope attribute and every
     * JAXBElement constructor call below.
     */
    public ElementData createElementData() {
        return new ElementData();
    }

    /**
     * The element declarations below are scoped to ElementData. Names like "id", "name" and "type"
     * only resolve through them inside an ElementData, and elements with the same names under
     * other types are not affected. The JAXBElement wrapper lets ElementData tell an element that
     * is absent from one that is present but empty or nil.
     */
    @XmlElementDecl(namespace = "http://services.talrarex.com",
            name = "checkIndexParent", scope = ElementData.class)
    public JAXBElement<String> createElementDataCheckIndexParent(String value) {
        // The QName, the declared type and the scope passed here must agree with the annotation
        // above. Changing one without the others makes the wrapper describe a different element
        // from the one JAXB registered.
        return new JAXBElement<String>(_ElementDataCheckIndexParent_QNAME, String.class,
            ElementData.class, value);
    }

    /**
     * An empty string produces an empty description element, while a null value produces one
     * marked nil. An absent element comes from never setting the field at all.
     */
    @XmlElementDecl(namespace = "http://services.talrarex.com", name = "description",
            scope = ElementData.class)
    public JAXBElement<String> createElementDataDescription(String value) {
        return new JAXBElement<String>(_ElementDataDescription_QNAME, String.class,
            ElementData.class, value);
    }

    /**
     * Example: createElementDataId("7") wraps "7" under the id name. The caller stores the
     * returned JAXBElement and reads the string back through its getValue method, not directly.
     */
    @XmlElementDecl(namespace = "http://services.talrarex.com", name = "id",
            scope = ElementData.class)
    public JAXBElement<String> createElementDataId(String value) {
        return new JAXBElement<String>(_ElementDataId_QNAME, String.class,
            ElementData.class, value);
    }

    /**
     * Each call builds a fresh JAXBElement. A JAXBElement can be changed through setValue, so
     * sharing one wrapper between two ElementData objects would let an edit to one show up in the
     * other.
     */
    @XmlElementDecl(namespace = "http://services.talrarex.com", name = "name",
            scope = ElementData.class)
    public JAXBElement<String> createElementDataName(String value) {
        return new JAXBElement<String>(_ElementDataName_QNAME, String.class,
            ElementData.class, value);
    }

    /**
     * The value is carried as plain text, and nothing here checks its content, so any string is
     * accepted and marshalled as is.
     */
    @XmlElementDecl(namespace = "http://services.talrarex.com", name = "regExpression",
            scope = ElementData.class)
    public JAXBElement<String> createElementDataRegExpression(String value) {
        return new JAXBElement<String>(_ElementDataRegExpression_QNAME,
            String.class, ElementData.class, value);
    }

    /**
     * subType and type are separate declarations with their own QNames. Swapping the two constants
     * would silently exchange the elements on the wire.
     */
    @XmlElementDecl(namespace = "http://services.talrarex.com", name = "subType",
            scope = ElementData.class)
    public JAXBElement<String> createElementDataSubType(String value) {
        return new JAXBElement<String>(_ElementDataSubType_QNAME, String.class,
            ElementData.class, value);
    }

    @XmlElementDecl(namespace = "http://services.talrarex.com", name = "type",
            scope = ElementData.class)
    public JAXBElement<String> createElementDataType(String value) {
        // String.class here sets the wrapper's declared type, which JAXB uses to write the value
        // as text content.
        return new JAXBElement<String>(_ElementDataType_QNAME, String.class,
            ElementData.class, value);
    }

    /**
     * Unlike its siblings, values carries a nested ArrayOfString rather than text. Its content is
     * therefore a sequence of string elements, and the wrapper type differs from the String
     * wrappers above.
     */
    @XmlElementDecl(namespace = "http://services.talrarex.com", name = "values",
            scope = ElementData.class)
    public JAXBElement<ArrayOfString> createElementDataValues(ArrayOfString value) {
        // JAXBElement reports a null value as nil. Passing null here yields an element marked nil
        // rather than no element at all, so callers who want the element omitted should leave the
        // field unset instead.
        return new JAXBElement<ArrayOfString>(_ElementDataValues_QNAME,
            ArrayOfString.class, ElementData.class, value);
    }

}
