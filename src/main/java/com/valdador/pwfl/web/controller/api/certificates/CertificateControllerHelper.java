/*
 * Does two jobs for the certificate controller: it turns an alias-to-certificate map into a
 * sorted, paged DTO result, and it writes such a result as a downloadable table through the export
 * service. The table has six columns built over the same DTO list: alias, subject, issuer, start
 * date, expiry date and signature.
 */
package com.valdador.pwfl.web.controller.api.certificates;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Maps;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.controller.api.certificates.dto.CertificateDto;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CertificateControllerHelper {

	private static final Logger log = LoggerFactory.getLogger(CertificateControllerHelper.class);

	@Autowired
	private ExportService exportService;

	/**
	 * This is the password CertificateController hands to the keystore export. It is
	 * package-private, so only classes in this package can read it.
	 */
	final char[] EXPORT_KEYSTORE_PASSWORD = "changeit".toCharArray();


	CountedResult<CertificateDto> getExtended(
			Map<String, Certificate> certificates,
			Integer start, Integer limit,
			String orderBy, SortDirection orderDirection) {
		// DtoComparator orders the DTOs by the property named in orderBy, in the given direction,
		// before Paginator cuts the page at offset start with at most limit entries.
		List<CertificateDto> certificateDtos =
		certificates.entrySet()
				.stream()
				.map(Maps.entryFold(CertificateDto::new))
				.sorted(DtoComparator.of(CertificateDto.class, orderBy, orderDirection))
				.collect(Collectors.toList());

		return Paginator.forAll(certificateDtos).viewPageByOffset(start, limit);
	}

	void exportCertificatesDto(
			HttpServletResponse response, String extension, String title,
			CountedResult<CertificateDto> result) throws IOException {
		// Every column gets the full data list and a function that reads one cell from a DTO. The
		// two date columns use the DTO's own formatting methods instead of raw dates.
		List<ExportColumn> columns = Arrays.asList(
				ExportColumnBuilder.create()
						.name(MessageHelper.getMessage("Nazwa_aliasu"))
						.data(result.getData())
						.by(CertificateDto::getAlias)
						.build(),
				ExportColumnBuilder.create()
						.name(MessageHelper.getMessage("Nazwa_domeny"))
						.data(result.getData())
						.by(CertificateDto::getSubjectDN)
						.build(),
				ExportColumnBuilder.create()
						.name(MessageHelper.getMessage("Wydawca_domeny"))
						.data(result.getData())
						.by(CertificateDto::getIssuerDN)
						.build(),
				ExportColumnBuilder.create()
						.name(MessageHelper.getMessage("Data_utworzenia"))
						.data(result.getData())
						.by(CertificateDto::formatFromDateField)
						.build(),
				ExportColumnBuilder.create()
						.name(MessageHelper.getMessage("Data_wygasniecia"))
						.data(result.getData())
						.by(CertificateDto::formatToDateField)
						.build(),
				ExportColumnBuilder.create()
						.name(MessageHelper.getMessage("Sygnatura_certyfikatu"))
						.data(result.getData())
						.by(CertificateDto::getSignature)
						.build()
		);
		ExportModel model = ExportModel.builder()
				.title(title)
				.columns(columns)
				.build();

		// The path segment is upper-cased and matched to an enum constant by name, so csv and CSV
		// both select a constant named CSV. A segment with no match throws
		// IllegalArgumentException before any header is written, and the file name uses the
		// constant's own extension, not the raw segment.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

		exportService.export(model, extensionEnum, response.getOutputStream());
	}
}
