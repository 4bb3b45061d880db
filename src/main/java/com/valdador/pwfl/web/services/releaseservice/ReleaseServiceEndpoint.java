/*
 * Exposes a release service as SOAP operations by adapting the JAXB-generated request and response
 * classes to the IReleaseService interface. Every handler goes through the one releaseService
 * built in the constructor, and the endpoint keeps no other state of its own between requests.
 * Incoming string lists are turned into arrays with toArray and short lists into short[] with
 * Guava's Shorts. Returned String[] values are wrapped as lists inside ArrayOfString. GetTaskDef
 * is the only operation that returns structured records, and it hands each one to
 * fromDomainElementData, which copies the fields into the generated ElementData through
 * ObjectFactory.
 */
package com.valdador.pwfl.web.services.releaseservice;

import com.google.common.primitives.Shorts;
import com.talrarex.services.IReleaseService;
import com.talrarex.services.ReleaseServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.ws.server.endpoint.annotation.Endpoint;
import org.springframework.ws.server.endpoint.annotation.PayloadRoot;
import org.springframework.ws.server.endpoint.annotation.RequestPayload;
import org.springframework.ws.server.endpoint.annotation.ResponsePayload;

/**
 * Spring WS endpoint that routes each SOAP request by its payload root element, meaning namespace
 * plus local name, to exactly one handler. Each handler unpacks the generated request object and
 * passes its positional in0..inN values to the release service in the same order. It then wraps
 * the result in the matching generated response.
 */
@Endpoint
public class ReleaseServiceEndpoint {

    private static final String NAMESPACE_URI = "http://services.talrarex.com";

    /**
     * Final and assigned once. Every handler calls through this single instance, so any state
     * ReleaseServiceImpl keeps is shared by all requests this endpoint serves.
     */
    private final IReleaseService releaseService;

    /**
     * The service is created here rather than injected, so each endpoint instance owns its own
     * ReleaseServiceImpl. Swapping the implementation means changing this constructor.
     */
    public ReleaseServiceEndpoint() {
        // The field is typed as the interface, but handleGetTaskDef still names
        // ReleaseServiceImpl.ElementData for its result, so that handler depends on the concrete
        // class as well.
        this.releaseService = new ReleaseServiceImpl();
    }

    /**
     * Handles the request for logging in the system.
     *
     * @param logInSystem The request containing login credentials.
     * @return A response indicating whether the login was successful or not.
     */
    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "LoginInSystem")
    @ResponsePayload
    public LoginInSystemResponse handleLoginInSystem(@RequestPayload LoginInSystem logInSystem) {
        // in0 and in1 go to the service as its first and second arguments. The boolean comes back
        // unchanged in out, so a refused login here is an ordinary response with false, not a
        // fault raised by this method.
        boolean result = releaseService.LoginInSystem(logInSystem.getIn0(), logInSystem.getIn1());
        LoginInSystemResponse response = new LoginInSystemResponse();
        response.setOut(result);
        return response;
    }

    /**
     * localPart strings are matched exactly, including spellings such as "Indecies" and the
     * lowercase "testing" prefix on some operations. Changing one renames the operation clients
     * must send.
     */
    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "GetArchiveDocClassIndecies")
    @ResponsePayload
    public GetArchiveDocClassIndeciesResponse handleGetArchiveDocClassIndecies(@RequestPayload GetArchiveDocClassIndecies getArchiveDocClassIndecies) {
        // Arrays.asList wraps the returned array as a fixed-size list without copying it. An empty
        // array yields an empty list, and a null array throws NullPointerException before any
        // response exists. Every handler that returns ArrayOfString follows this rule.
        String[] indecies = releaseService.GetArchiveDocClassIndecies(getArchiveDocClassIndecies.getIn0(), getArchiveDocClassIndecies.getIn1());
        GetArchiveDocClassIndeciesResponse response = new GetArchiveDocClassIndeciesResponse();
        ArrayOfString result = new ArrayOfString();
        result.setString(Arrays.asList(indecies));
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "GetIndexesMetaData")
    @ResponsePayload
    public GetIndexesMetaDataResponse handleGetIndexesMetaData(@RequestPayload GetIndexesMetaData getIndexesMetaData) {
        // The request object carries nothing used here; its root element only selects this
        // handler.
        String[] indexesMetaData = releaseService.GetIndexesMetaData();
        // The response is built only after the service returns, so an exception from the service
        // leaves no half-filled response behind.
        GetIndexesMetaDataResponse response = new GetIndexesMetaDataResponse();
        ArrayOfString result = new ArrayOfString();
        result.setString(Arrays.asList(indexesMetaData));
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "GetTaskDefsForUser")
    @ResponsePayload
    public GetTaskDefsForUserResponse handleGetTaskDefsForUser(@RequestPayload GetTaskDefsForUser getTaskDefsForUser) {
        // in0 and in1 are forwarded in order. The list in the response keeps the service's array
        // order, so entry i of the reply is tasksDefsForUser[i].
        String[] tasksDefsForUser = releaseService.GetTaskDefsForUser(getTaskDefsForUser.getIn0(), getTaskDefsForUser.getIn1());
        GetTaskDefsForUserResponse response = new GetTaskDefsForUserResponse();
        ArrayOfString result = new ArrayOfString();
        result.setString(Arrays.asList(tasksDefsForUser));
        response.setOut(result);
        return response;
    }

    /**
     * SaveIndeciesInArchive1 and CreateProcess1 follow the same pattern as this operation. Payload
     * roots cannot be overloaded by parameter list, so the variant with the extra flag is a
     * separate element name. This one forwards the boolean in4 to the same CreateProcess service
     * method that the plain operation calls without it.
     */
    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "CreateProcess1")
    @ResponsePayload
    public CreateProcess1Response handleCreateProcess1(@RequestPayload CreateProcess1 createProcess1) {
        // toArray(new String[0]) copies the list into a new array of exactly its size. An empty
        // in3 list therefore gives an empty array, not null.
        String[] hmVariables = createProcess1.getIn3().getString().toArray(new String[0]);
        // The int the service returns is copied into out as it is. This endpoint gives the number
        // no meaning of its own and does not check its range.
        int result = releaseService.CreateProcess(createProcess1.getIn0(), createProcess1.getIn1(), createProcess1.getIn2(), hmVariables, createProcess1.isIn4());
        CreateProcess1Response response = new CreateProcess1Response();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "CreateProcess")
    @ResponsePayload
    public CreateProcessResponse handleCreateProcess(@RequestPayload CreateProcess createProcess) {
        // toArray keeps list order, so element i of in3 becomes hmVariables[i]. For example, the
        // list [a, b] becomes a two-element array {a, b}.
        String[] hmVariables = createProcess.getIn3().getString().toArray(new String[0]);
        // This calls the four-argument overload. The variant that takes the extra boolean is
        // reachable only through the CreateProcess1 element.
        int result = releaseService.CreateProcess(createProcess.getIn0(), createProcess.getIn1(), createProcess.getIn2(), hmVariables);
        CreateProcessResponse response = new CreateProcessResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "GetProcessDefsForUser")
    @ResponsePayload
    public GetProcessDefsForUserResponse handleGetProcessDefsForUser(@RequestPayload GetProcessDefsForUser getProcessDefsForUser) {
        // Only in0 is forwarded. Arrays.asList does not copy, so the list in the response is
        // backed by the very array the service returned.
        String[] processDefsForUser = releaseService.GetProcessDefsForUser(getProcessDefsForUser.getIn0());
        GetProcessDefsForUserResponse response = new GetProcessDefsForUserResponse();
        ArrayOfString result = new ArrayOfString();
        result.setString(Arrays.asList(processDefsForUser));
        response.setOut(result);
        return response;
    }

    /**
     * Lowercase localPart; a request whose root is "TestingAcceptActivity" does not reach this
     * handler.
     */
    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "testingAcceptActivity")
    @ResponsePayload
    public TestingAcceptActivityResponse handleTestingAcceptActivity(@RequestPayload TestingAcceptActivity testingAcceptActivity) {
        // The string list sits in in5 here, not in3, because in0 through in4 fill the first five
        // service arguments and hmVariables is passed sixth.
        String[] hmVariables = testingAcceptActivity.getIn5().getString().toArray(new String[0]);
        int result = releaseService.testingAcceptActivity(testingAcceptActivity.getIn0(), testingAcceptActivity.getIn1(), testingAcceptActivity.getIn2(), testingAcceptActivity.getIn3(), testingAcceptActivity.getIn4(), hmVariables);
        TestingAcceptActivityResponse response = new TestingAcceptActivityResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "GetPackageId")
    @ResponsePayload
    public GetPackageIdResponse handleGetPackageId(@RequestPayload GetPackageId getPackageId) {
        // The String result is passed through with no check, so whatever the service returns, null
        // included, is what gets set on out.
        String result = releaseService.GetPackageId(getPackageId.getIn0());
        GetPackageIdResponse response = new GetPackageIdResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "testingGetActivityID")
    @ResponsePayload
    public TestingGetActivityIDResponse handleTestingGetActivityID(@RequestPayload TestingGetActivityID testingGetActivityID) {
        // in0 to in2 are forwarded in order. testingGetActivityState below has the same shape with
        // in3 added as a fourth argument.
        String result = releaseService.testingGetActivityID(testingGetActivityID.getIn0(), testingGetActivityID.getIn1(), testingGetActivityID.getIn2());
        TestingGetActivityIDResponse response = new TestingGetActivityIDResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "testingGetActivityState")
    @ResponsePayload
    public TestingGetActivityStateResponse handleTestingGetActivityState(@RequestPayload TestingGetActivityState testingGetActivityState) {
        String result = releaseService.testingGetActivityState(testingGetActivityState.getIn0(), testingGetActivityState.getIn1(), testingGetActivityState.getIn2(), testingGetActivityState.getIn3());
        TestingGetActivityStateResponse response = new TestingGetActivityStateResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "GetTaskDef")
    @ResponsePayload
    public GetTaskDefResponse handleGetTaskDef(@RequestPayload GetTaskDef getTaskDef) {
        // Each domain ElementData is converted in the service's order, so the response list has
        // the same length and order as the returned array. One ObjectFactory serves the whole
        // loop.
        ReleaseServiceImpl.ElementData[] elementData = releaseService.GetTaskDef(getTaskDef.getIn0(), getTaskDef.getIn1(), getTaskDef.getIn2());
        GetTaskDefResponse response = new GetTaskDefResponse();
        // The fully qualified name makes it plain that this list holds the generated response
        // type, not the ReleaseServiceImpl.ElementData objects iterated below.
        List<com.valdador.pwfl.web.services.releaseservice.ElementData> resultElementData = new ArrayList<>();
        ArrayOfElementData result = new ArrayOfElementData();
        ObjectFactory objectFactory = new ObjectFactory();
        // An empty array gives an empty ArrayOfElementData. A null array throws
        // NullPointerException at this for-each before any element is converted.
        for (ReleaseServiceImpl.ElementData data: elementData) {
            // A null entry in the array throws NullPointerException inside fromDomainElementData
            // at its first getter call, so no response is returned for the request.
            resultElementData.add(fromDomainElementData(objectFactory, data));
        }
        result.setElementData(resultElementData);
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "testingCreateProcess")
    @ResponsePayload
    public TestingCreateProcessResponse handleTestingCreateProcess(@RequestPayload TestingCreateProcess testingCreateProcess) {
        String[] hmVariables = testingCreateProcess.getIn3().getString().toArray(new String[0]);
        // Unlike CreateProcess, which returns an int, this variant returns a String, so its
        // response carries text in out.
        String result = releaseService.testingCreateProcess(testingCreateProcess.getIn0(), testingCreateProcess.getIn1(), testingCreateProcess.getIn2(), hmVariables);
        TestingCreateProcessResponse response = new TestingCreateProcessResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "testingGetProcessState")
    @ResponsePayload
    public TestingGetProcessStateResponse handleTestingGetProcessState(@RequestPayload TestingGetProcessState testingGetProcessState) {
        // in0 to in2 are forwarded as they are, and the String result is set on out without
        // change.
        String result = releaseService.testingGetProcessState(testingGetProcessState.getIn0(), testingGetProcessState.getIn1(), testingGetProcessState.getIn2());
        TestingGetProcessStateResponse response = new TestingGetProcessStateResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "GetTasksForUser")
    @ResponsePayload
    public GetTasksForUserResponse handleGetTasksForUser(@RequestPayload GetTasksForUser getTasksForUser) {
        // Here the ArrayOfString is built before the response object, the reverse of the earlier
        // list handlers. Nothing depends on that order, because the two objects are only joined by
        // setOut.
        String[] tasks = releaseService.GetTasksForUser(getTasksForUser.getIn0());
        ArrayOfString result = new ArrayOfString();
        result.setString(Arrays.asList(tasks));
        GetTasksForUserResponse response = new GetTasksForUserResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "GetAllDomains")
    @ResponsePayload
    public GetAllDomainsResponse handleGetAllDomains(@RequestPayload GetAllDomains getAllDomains) {
        // No request value is forwarded, as with GetIndexesMetaData. The root element only selects
        // this handler.
        String[] domains = releaseService.GetAllDomains();
        ArrayOfString result = new ArrayOfString();
        result.setString(Arrays.asList(domains));
        GetAllDomainsResponse response = new GetAllDomainsResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "GetArchiveDocClass")
    @ResponsePayload
    public GetArchiveDocClassResponse handleGetArchiveDocClass(@RequestPayload GetArchiveDocClass getArchiveDocClass) {
        String[] documentClasses = releaseService.GetArchiveDocClass(getArchiveDocClass.getIn0());
        ArrayOfString result = new ArrayOfString();
        result.setString(Arrays.asList(documentClasses));
        GetArchiveDocClassResponse response = new GetArchiveDocClassResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "testingGetConditions")
    @ResponsePayload
    public TestingGetConditionsResponse handleTestingGetConditions(@RequestPayload TestingGetConditions testingGetConditions) {
        String result = releaseService.testingGetConditions(testingGetConditions.getIn0(), testingGetConditions.getIn1(), testingGetConditions.getIn2());
        TestingGetConditionsResponse response = new TestingGetConditionsResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "LoginInSystemWithDomain")
    @ResponsePayload
    public LoginInSystemWithDomainResponse handleLoginInSystemWithDomain(@RequestPayload LoginInSystemWithDomain loginInSystemWithDomain) {
        // This is LoginInSystem with in2 added as a third argument. The boolean result reaches the
        // caller the same way, with false as a normal response value.
        boolean result = releaseService.LoginInSystemWithDomain(loginInSystemWithDomain.getIn0(), loginInSystemWithDomain.getIn1(), loginInSystemWithDomain.getIn2());
        LoginInSystemWithDomainResponse response = new LoginInSystemWithDomainResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "SaveDocumentInArchiveShort")
    @ResponsePayload
    public SaveDocumentInArchiveShortResponse handleSaveDocumentInArchiveShort(@RequestPayload SaveDocumentInArchiveShort saveDocumentInArchiveShort) {
        // Guava's Shorts.toArray unboxes the List<Short> into a new short[] of the same length. A
        // null element in the list throws NullPointerException, and the service is not called.
        short[] abFile = Shorts.toArray(saveDocumentInArchiveShort.getIn7().getShort());
        // abFile is passed eighth, after in0 through in6 in order. Shorts.toArray keeps element
        // order, so the list [1, -2, 3] arrives as short[]{1, -2, 3}.
        int result = releaseService.SaveDocumentInArchiveShort(saveDocumentInArchiveShort.getIn0(), saveDocumentInArchiveShort.getIn1(), saveDocumentInArchiveShort.getIn2(), saveDocumentInArchiveShort.getIn3(),
                saveDocumentInArchiveShort.getIn4(), saveDocumentInArchiveShort.getIn5(), saveDocumentInArchiveShort.getIn6(), abFile);
        SaveDocumentInArchiveShortResponse response = new SaveDocumentInArchiveShortResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "SaveIndeciesInArchive1")
    @ResponsePayload
    public SaveIndeciesInArchive1Response handleSaveDocumentInArchive1(@RequestPayload SaveIndeciesInArchive1 saveIndeciesInArchive1) {
        // The method name mentions SaveDocumentInArchive, but only the @PayloadRoot annotation
        // decides routing, and it sends SaveIndeciesInArchive1 requests here.
        String[] indecies = saveIndeciesInArchive1.getIn3().getString().toArray(new String[0]);
        // Same call as SaveIndeciesInArchive, plus the boolean isIn4 as a fifth argument.
        int result = releaseService.SaveIndeciesInArchive(saveIndeciesInArchive1.getIn0(), saveIndeciesInArchive1.getIn1(), saveIndeciesInArchive1.getIn2(), indecies, saveIndeciesInArchive1.isIn4());
        SaveIndeciesInArchive1Response response = new SaveIndeciesInArchive1Response();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "SaveIndeciesInArchive")
    @ResponsePayload
    public SaveIndeciesInArchiveResponse handleSaveDocumentInArchive(@RequestPayload SaveIndeciesInArchive saveIndeciesInArchive) {
        // This is the four-argument SaveIndeciesInArchive. The variant with the extra boolean is
        // reached only through the SaveIndeciesInArchive1 element.
        String[] indecies = saveIndeciesInArchive.getIn3().getString().toArray(new String[0]);
        int result = releaseService.SaveIndeciesInArchive(saveIndeciesInArchive.getIn0(), saveIndeciesInArchive.getIn1(), saveIndeciesInArchive.getIn2(), indecies);
        SaveIndeciesInArchiveResponse response = new SaveIndeciesInArchiveResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "SaveIndeciesInArchiveVersion")
    @ResponsePayload
    public SaveIndeciesInArchiveVersionResponse handleSaveIndeciesInArchiveVersion(@RequestPayload SaveIndeciesInArchiveVersion saveIndeciesInArchiveVersion) {
        String[] indecies = saveIndeciesInArchiveVersion.getIn3().getString().toArray(new String[0]);
        // The Version and OCR variants all convert in3 to an array and forward in4. The OCRVersion
        // variant also forwards the boolean isIn5.
        int result = releaseService.SaveIndeciesInArchiveVersion(saveIndeciesInArchiveVersion.getIn0(), saveIndeciesInArchiveVersion.getIn1(), saveIndeciesInArchiveVersion.getIn2(), indecies, saveIndeciesInArchiveVersion.getIn4());
        SaveIndeciesInArchiveVersionResponse response = new SaveIndeciesInArchiveVersionResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "SaveIndeciesInArchiveOCR")
    @ResponsePayload
    public SaveIndeciesInArchiveOCRResponse handleSaveIndeciesInArchiveOCR(@RequestPayload SaveIndeciesInArchiveOCR saveIndeciesInArchiveOCR) {
        String[] indecies = saveIndeciesInArchiveOCR.getIn3().getString().toArray(new String[0]);
        // Like the Version variant, this one forwards in0 to in2, the converted in3 and in4 in
        // that order. Only the service method differs.
        int result = releaseService.SaveIndeciesInArchiveOCR(saveIndeciesInArchiveOCR.getIn0(), saveIndeciesInArchiveOCR.getIn1(), saveIndeciesInArchiveOCR.getIn2(), indecies, saveIndeciesInArchiveOCR.getIn4());
        SaveIndeciesInArchiveOCRResponse response = new SaveIndeciesInArchiveOCRResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "SaveIndeciesInArchiveOCRVersion")
    @ResponsePayload
    public SaveIndeciesInArchiveOCRVersionResponse handleSaveIndeciesInArchiveOCRVersion(@RequestPayload SaveIndeciesInArchiveOCRVersion saveIndeciesInArchiveOCRVersion) {
        String[] indecies = saveIndeciesInArchiveOCRVersion.getIn3().getString().toArray(new String[0]);
        // Six arguments in order: in0 to in2, the converted in3, in4, then the boolean in5.
        int result = releaseService.SaveIndeciesInArchiveOCRVersion(saveIndeciesInArchiveOCRVersion.getIn0(), saveIndeciesInArchiveOCRVersion.getIn1(), saveIndeciesInArchiveOCRVersion.getIn2(), indecies, saveIndeciesInArchiveOCRVersion.getIn4(), saveIndeciesInArchiveOCRVersion.isIn5());
        SaveIndeciesInArchiveOCRVersionResponse response = new SaveIndeciesInArchiveOCRVersionResponse();
        response.setOut(result);
        return response;
    }

    /**
     * Overloads handleSaveDocumentInArchive by parameter type. Spring WS selects it through the
     * SaveDocumentInArchive root element, never by method name.
     */
    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "SaveDocumentInArchive")
    @ResponsePayload
    public SaveDocumentInArchiveResponse handleSaveDocumentInArchive(@RequestPayload SaveDocumentInArchive saveDocumentInArchive) {
        // All eight values in0 to in7 are forwarded without conversion.
        // SaveDocumentInArchiveShort, by contrast, first converts its in7 from a list of shorts.
        int result = releaseService.SaveDocumentInArchive(saveDocumentInArchive.getIn0(), saveDocumentInArchive.getIn1(), saveDocumentInArchive.getIn2(), saveDocumentInArchive.getIn3(), saveDocumentInArchive.getIn4(),
                saveDocumentInArchive.getIn5(), saveDocumentInArchive.getIn6(), saveDocumentInArchive.getIn7());
        SaveDocumentInArchiveResponse response = new SaveDocumentInArchiveResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "SaveDocumentInArchivePart")
    @ResponsePayload
    public SaveDocumentInArchivePartResponse handleSaveDocumentInArchivePart(@RequestPayload SaveDocumentInArchivePart saveDocumentInArchivePart) {
        // in0 and in1 are forwarded unchanged. The int result is returned in out just as it is for
        // the full upload.
        int result = releaseService.SaveDocumentInArchivePart(saveDocumentInArchivePart.getIn0(), saveDocumentInArchivePart.getIn1());
        SaveDocumentInArchivePartResponse response = new SaveDocumentInArchivePartResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "SaveDocumentInArchiveShortPart")
    @ResponsePayload
    public SaveDocumentInArchiveShortPartResponse handleSaveDocumentInArchiveShortPart(@RequestPayload SaveDocumentInArchiveShortPart saveDocumentInArchiveShortPart) {
        // Same short-array conversion as SaveDocumentInArchiveShort, applied to in1 instead of
        // in7.
        short[] abFile = Shorts.toArray(saveDocumentInArchiveShortPart.getIn1().getShort());
        int result = releaseService.SaveDocumentInArchiveShortPart(saveDocumentInArchiveShortPart.getIn0(), abFile);
        SaveDocumentInArchiveShortPartResponse response = new SaveDocumentInArchiveShortPartResponse();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "SaveDocumentInArchiveBase64")
    @ResponsePayload
    public SaveDocumentInArchiveBase64Response handleSaveDocumentInArchiveBase64(@RequestPayload SaveDocumentInArchiveBase64 saveDocumentInArchiveBase64) {
        // This has the same eight-argument shape as SaveDocumentInArchive, forwarded without
        // conversion. The int result becomes out of SaveDocumentInArchiveBase64Response.
        int result = releaseService.SaveDocumentInArchiveBase64(saveDocumentInArchiveBase64.getIn0(), saveDocumentInArchiveBase64.getIn1(), saveDocumentInArchiveBase64.getIn2(), saveDocumentInArchiveBase64.getIn3(), saveDocumentInArchiveBase64.getIn4(),
                saveDocumentInArchiveBase64.getIn5(), saveDocumentInArchiveBase64.getIn6(), saveDocumentInArchiveBase64.getIn7());
        SaveDocumentInArchiveBase64Response response = new SaveDocumentInArchiveBase64Response();
        response.setOut(result);
        return response;
    }

    @PayloadRoot(namespace = NAMESPACE_URI, localPart = "SaveDocumentInArchiveBase64Part")
    @ResponsePayload
    public SaveDocumentInArchiveBase64PartResponse handleSaveDocumentInArchiveBase64Part(@RequestPayload SaveDocumentInArchiveBase64Part saveDocumentInArchiveBase64Part) {
        // The result overwrites the default 0 in SaveDocumentInArchiveBase64PartResponse.out, so
        // the caller sees exactly the service's return value.
        int result = releaseService.SaveDocumentInArchiveBase64Part(saveDocumentInArchiveBase64Part.getIn0(), saveDocumentInArchiveBase64Part.getIn1());
        SaveDocumentInArchiveBase64PartResponse response = new SaveDocumentInArchiveBase64PartResponse();
        response.setOut(result);
        return response;
    }

    /**
     * Copies every field of a domain ElementData into the generated response type. Text and
     * structured fields pass through the matching ObjectFactory create method before reaching
     * their setters. Booleans and variableSetId are set directly. A field added to the domain type
     * appears in responses only once a line is added here.
     */
    private ElementData fromDomainElementData(ObjectFactory objectFactory, ReleaseServiceImpl.ElementData domainElementData) {
        // A new object is built on every call, so no two entries in a GetTaskDef response share
        // state.
        ElementData responseElementData = new ElementData();

        // Each create method builds, from the raw domain value, the wrapper that the generated
        // setter expects. This method does not check the value for null before wrapping it.
        responseElementData.setDescription(objectFactory.createElementDataDescription(domainElementData.getDescription()));
        // Flags such as hidden, readOnly and requirement are copied straight across with no
        // factory wrapper.
        responseElementData.setHidden(domainElementData.isHidden());
        responseElementData.setId(objectFactory.createElementDataId(domainElementData.getId()));
        responseElementData.setName(objectFactory.createElementDataName(domainElementData.getName()));
        responseElementData.setReadOnly(domainElementData.isReadOnly());
        responseElementData.setRegExpression(objectFactory.createElementDataRegExpression(domainElementData.getRegExpression()));
        responseElementData.setRequirement(domainElementData.isRequirement());
        responseElementData.setType(objectFactory.createElementDataType(domainElementData.getType()));
        responseElementData.setSubType(objectFactory.createElementDataSubType(domainElementData.getSubType()));
        // values is built as its own ArrayOfString first, because the domain type holds an array
        // while the response field needs the list type wrapped by createElementDataValues.
        ArrayOfString values = objectFactory.createArrayOfString();
        // A null values array becomes an empty list instead of throwing. For example, null gives
        // [], while {"a","b"} gives the list [a, b], backed by the same array without copying.
        values.setString(domainElementData.getValues() != null ? Arrays.asList(domainElementData.getValues()) : new ArrayList<>());
        responseElementData.setValues(objectFactory.createElementDataValues(values));
        responseElementData.setCheckIndexParent(objectFactory.createElementDataCheckIndexParent(domainElementData.getCheckIndexParent()));
        responseElementData.setValueFromFile(domainElementData.isValueFromFile());
        responseElementData.setVariableSet(domainElementData.isVariableSet());
        responseElementData.setVariableSetId(domainElementData.getVariableSetId());

        return responseElementData;
    }
}
