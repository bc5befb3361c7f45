/*
 * Reads up to maxResults rows from the company's VAT attributes view where the source code is
 * SALDEO, joined with contractors, categories, KPiR entries, VAT register headers and decree
 * headers, and turns each row into a DocumentSync with a status and a readable description. The
 * query comes from BASE_QUERY with the quoted database name and the filter from the parent class,
 * whose setQueryParameters binds the placeholders. While reading, callback tracks the newest
 * modification time and the id of the last row, and joins every selected value into one string. It
 * passes these values and that string's hash to updateParameters, which decides whether the batch
 * is returned or emptied. Statement and cursor live in the inherited ps and resultSet fields, so
 * prepareDescriptionField works only while the cursor is on a row.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.DocumentSync;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.DocumentSyncStatus;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.ProviderParametersWithDocumentSync;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class is responsible for getting information about documents synchronized with program and their booking status.
 *
 * @see DocumentSyncVAVStatementCallback
 */
public class DocumentSyncListVAVStatement extends DocumentSyncVAVStatementCallback<ProviderParametersWithDocumentSync> {

    /**
     * Starts the description when the category column is null or blank after trimming.
     */
    private static final String NO_CATEGORY = "brak kategorii";
    /**
     * Substituted as the TOP limit, so it caps the rows in one batch.
     */
    private int maxResults;

    private static final Logger LOG = LoggerFactory.getLogger(DocumentSyncListVAVStatement.class);

    /**
     * Placeholders in order: %d is the row limit, the six %s are the quoted company database name,
     * and the last %s is the filter from getFilterQueryPart. Rows are ordered by VAV_VAVID ascending,
     * so the last row read has the highest id in the batch. The callback reads the 20 selected
     * columns by position, so any change to the select list must keep that order.
     */
    private static final String BASE_QUERY =
        "select top %d v.VAV_DAtWartoscTxt, v.VAV_IdentKsieg, v.VAV_Typ, v.VAV_Rejestr, v.VAV_ImportRowId, v.VAV_Dokument, "
            + "k.Knt_ImportRowId, v.VAV_TS_Mod, v.VAV_VAVID, "
            + "(CASE WHEN( kat.Kat_ParentID IS NULL) THEN kat.Kat_KodOgolny ELSE kat.Kat_KodSzczegol END) as kategoria, v.VAV_KpRID, v.VAV_RycID, "
            + "v.VAV_DekID, kpr.KPR_Lp, kpr.KPR_RokMies, dek.DeN_NrKsiegi, dek.DeN_Dziennik, dek.DeN_NrDziennika, vat.VaN_Lp, vat.VaN_RokMies "
            + "from %s.CDN.VATAtrybutyView as v left join %s.CDN.Kontrahenci as k on v.VAV_PodID = k.Knt_KntId "
            + "left join %s.CDN.Kategorie as kat on v.VAV_KatID = kat.Kat_KatID "
            + "left join %s.CDN.ZapisyKPR as kpr on v.VAV_KpRID = kpr.KPR_KPRID "
            + "left join %s.CDN.VatNag as vat on v.VAV_VaNID = vat.VaN_VaNID "
            + "left join %s.CDN.DekretyNag as dek on v.VAV_DekID = dek.DeN_DeNId "
            + "where VAV_DeAKod ='SALDEO' %s "
            + "order by v.VAV_VAVID asc";

    /**
     * Constructor.
     *
     * @param companyProgramId  id of company in program, used as database name
     * @param parameters        parameters of synchronization
     * @param connection        connection to database
     * @param maxResults        maximum results
     */
    public DocumentSyncListVAVStatement(
        String companyProgramId,
        ProviderParameters parameters,
        Connection connection,
        int maxResults
    ) {
        // The parent takes the connection first, unlike this constructor's argument order.
        super(connection, companyProgramId, parameters);
        this.maxResults = maxResults;
    }

    @Override
    protected ProviderParametersWithDocumentSync callback() throws SQLException, OptimaProviderException {
        ProviderParametersWithDocumentSync result = new ProviderParametersWithDocumentSync();
        ps = prepareStatement();
        resultSet = ps.executeQuery();
        List<DocumentSync> documentSyncs = new ArrayList<>();
        // The stored last update is epoch milliseconds held as a string; a non-numeric value
        // throws NumberFormatException here.
        Date lastUpdate = (parameters != null && StringUtils.isNotBlank(parameters.getLastUpdate())) ? new Date(Long.parseLong(parameters
            .getLastUpdate())) : null;
        // Stays null when no row is read; otherwise the ascending order leaves it at the batch's
        // highest VAV_VAVID.
        Long lastId = null;
        StringBuilder resultStringBuilder = new StringBuilder();
        while (resultSet.next()) {
            DocumentSync doc = new DocumentSync();
            doc.setSaldeoId(resultSet.getString(1));
            doc.setAccountDocumentNumber(resultSet.getString(2));
            doc.setNumberingType(resultSet.getString(4));
            doc.setGuid(resultSet.getString(5));
            doc.setDocumentNumber(resultSet.getString(6));
            doc.setContractorProgramId(resultSet.getString(7));
            Date currentLastUpdate = resultSet.getTimestamp(8);
            lastId = resultSet.getLong(9);
            // Together with the check below, this keeps the maximum of the incoming timestamp and
            // every row's VAV_TS_Mod. The first row seeds the value when none was passed in.
            if (lastUpdate == null) {
                lastUpdate = currentLastUpdate;
            }
            if (lastUpdate.compareTo(currentLastUpdate) < 0) {
                lastUpdate = currentLastUpdate;
            }
            // The KpR, Ryc and Dek ids mark where the document was booked; any one that is
            // non-blank gives BOOKED.
            if ((StringUtils.trimToNull(resultSet.getString(11)) == null)
                && (StringUtils.trimToNull(resultSet.getString(12)) == null)
                && (StringUtils.trimToNull(resultSet.getString(13)) == null)) {
                doc.setDocumentStatus(DocumentSyncStatus.INTRODUCED);
            } else {
                doc.setDocumentStatus(DocumentSyncStatus.BOOKED);
            }
            // The category column holds the general code for a top-level category and the detailed
            // code otherwise, as the CASE in the query chooses.
            String description = StringUtils.trimToNull(resultSet.getString(10));
            StringBuilder descriptionField = new StringBuilder((description != null) ? description : NO_CATEGORY);
            // The KPiR part is added only when the document has a KPiR entry id; its number and
            // period come from columns 14 and 15.
            if (StringUtils.trimToNull(resultSet.getString(11)) != null) {
                prepareDescriptionField(descriptionField, 14, 15, ", KPiR: ");
            }
            if (StringUtils.trimToNull(resultSet.getString(13)) != null) {
                // Joins the book number, journal and journal number with "/" and skips blank ones,
                // so only columns 16 and 18 set give ", Dekr.: x/z".
                if (StringUtils.isNotBlank(resultSet.getString(16)) || StringUtils.isNotBlank(resultSet.getString(17))
                    || StringUtils.isNotBlank(resultSet.getString(18))) {
                    descriptionField.append(", Dekr.: ");
                    boolean exist = false;
                    if (StringUtils.isNotBlank(resultSet.getString(16))) {
                        descriptionField.append(StringUtils.trimToNull(resultSet.getString(16)));
                        exist = true;
                    }
                    if (StringUtils.isNotBlank(resultSet.getString(17))) {
                        if (exist) {
                            descriptionField.append("/");
                        }
                        descriptionField.append(StringUtils.trimToNull(resultSet.getString(17)));
                        exist = true;
                    }
                    if (StringUtils.isNotBlank(resultSet.getString(18))) {
                        if (exist) {
                            descriptionField.append("/");
                        }
                        descriptionField.append(StringUtils.trimToNull(resultSet.getString(18)));
                    }
                }
            }
            // The VAT part does not depend on the booking status; it appears whenever the VAT
            // number or period is present.
            prepareDescriptionField(descriptionField, 19, 20, ", VAT: ");
            doc.setDescription(descriptionField.toString());
            // Appends all 20 columns of each row, with the timestamp as milliseconds and the id as
            // an int. A null string column is appended as the text "null", so the string, and thus
            // its hash, changes when any selected value in the batch changes.
            for (int i = 1; i <= 20; i++) {
                if (i == 8) {
                    resultStringBuilder.append(resultSet.getTimestamp(i).getTime());
                } else if (i == 9) {
                    resultStringBuilder.append(resultSet.getInt(i));
                } else {
                    resultStringBuilder.append(resultSet.getString(i));
                }
            }
            documentSyncs.add(doc);
        }
        String hashtext = countHash(resultStringBuilder);
        result.setDocumentSyncs(documentSyncs);
        // When updateParameters returns true, the fetched documents are dropped, but the result
        // object is still returned.
        if (updateParameters(result, lastUpdate, lastId, hashtext, parameters)) {
            LOG.debug("There were " + result.getDocumentSyncs().size() + " documentSync and lastId or lastUpdate are the same. Documents are cleared.");
            result.setDocumentSyncs(Collections.emptyList());
        }
        logParameters(companyProgramId, "PARAMETERS ON END", result);
        LOG.debug("DocumentSyncVAV: [{}] ", result.getDocumentSyncs().size());
        return result;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Appends label, the trimmed number, then the period as month/year when the period is exactly
     * six characters after trimming. For example, number 12 and period "abcdef" give ", KPiR:
     * 12/ef/abcd". A period of any other length is dropped, so a blank number leaves only the
     * label.
     */
    private void prepareDescriptionField(StringBuilder descriptionField, int indexLp, int indexDate, String label) throws SQLException {
        if (StringUtils.isNotBlank(resultSet.getString(indexLp)) || StringUtils.isNotBlank(resultSet.getString(indexDate))) {
            descriptionField.append(label);
            boolean exist = false;
            if (StringUtils.isNotBlank(resultSet.getString(indexLp))) {
                descriptionField.append(StringUtils.trimToNull(resultSet.getString(indexLp)));
                exist = true;
            }
            String yearWithMonth = StringUtils.trimToNull(resultSet.getString(indexDate));
            if (yearWithMonth != null && yearWithMonth.length() == 6) {
                if (exist) {
                    descriptionField.append("/");
                }
                yearWithMonth.substring(4);
                descriptionField.append(yearWithMonth.substring(4));
                descriptionField.append("/");
                descriptionField.append(yearWithMonth.substring(0, 4));
            }
        }
    }

    /**
     * The database name is wrapped in brackets with any "]" doubled before it is placed into the
     * query text.
     */
    private PreparedStatement prepareStatement() throws SQLException {
        logParameters(companyProgramId, "PARAMETERS ON START", parameters);
        String databaseName = quoteDatabaseName(companyProgramId);
        String query = String.format(BASE_QUERY, maxResults, databaseName, databaseName,
            databaseName, databaseName, databaseName, databaseName, getFilterQueryPart());
        LOG.debug(companyProgramId + "; Execute query: " + query);
        PreparedStatement ps = connection.prepareStatement(query);
        setQueryParameters(ps);
        return ps;
    }

    /**
     * Uses the same query with one row and an empty filter, so there are no placeholders to bind.
     */
    @Override
    protected String getQueryToCheckConnection() {
        String databaseName = quoteDatabaseName(companyProgramId);
        return String.format(BASE_QUERY, 1, databaseName, databaseName,
            databaseName, databaseName, databaseName, databaseName, "");
    }
}
