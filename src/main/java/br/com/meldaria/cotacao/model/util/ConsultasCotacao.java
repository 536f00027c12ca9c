package br.com.meldaria.cotacao.model.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.List;

import org.jdom.Element;

/**
 * Has no fields, so no state carries between calls, and each method builds a fresh buffer.
 */
public class ConsultasCotacao {
    /**
     * Returns active suppliers (PAR.FORNECEDOR and PAR.ATIVO = 'S') on TGFCAB notes with
     * STATUSNOTA 'L' and TIPMOV 'C' whose items hold the product and CONTROLE, minus partners
     * already linked to this quotation item. The executor must bind :NUMCOTACAO, :CODPROD,
     * :DIFERENCIADOR, :CODLOCAL and :CONTROLE.
     */
    public static String queJaForneceram(boolean usaPeriodo) {
        StringBuffer sqlSb = new StringBuffer();
        //Fornecedores que ja compraram o item do concorrente (Estão em nota de compra)
        sqlSb.append(" SELECT ");
        // DISTINCT collapses a partner with several qualifying notes or items into one row.
        sqlSb.append("     DISTINCT(CAB.CODPARC)");
        sqlSb.append(" FROM");
        sqlSb.append("     TGFITE ITE");
        sqlSb.append("     INNER JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA");
        sqlSb.append("     INNER JOIN TGFPAR PAR ON CAB.CODPARC=PAR.CODPARC");
        // The NOT EXISTS matches the full item key (NUMCOTACAO, CODPROD, DIFERENCIADOR, CODLOCAL,
        // CONTROLE) on non-header rows (CABECALHO = 'N'), so a supplier already holding a row for
        // this item drops out; the same block recurs in the other candidate queries.
        sqlSb.append(" WHERE NOT EXISTS (SELECT 1 FROM TGFITC CT");
        sqlSb.append("                   WHERE CT.NUMCOTACAO = :NUMCOTACAO");
        sqlSb.append("                   AND CT.CODPARC = PAR.CODPARC");
        sqlSb.append("                   AND CT.CODPROD = :CODPROD");
        sqlSb.append("                   AND CT.DIFERENCIADOR = :DIFERENCIADOR");
        sqlSb.append("                   AND CT.CODLOCAL = :CODLOCAL");
        sqlSb.append("                   AND CT.CONTROLE = :CONTROLE");
        sqlSb.append("                   AND CT.CABECALHO = 'N') AND");
        // Only product and CONTROLE filter the purchase items; location and DIFERENCIADOR are
        // compared only against existing quotation rows.
        sqlSb.append("     ITE.CODPROD = :CODPROD AND");
        sqlSb.append("     ITE.CONTROLE = :CONTROLE AND");
        sqlSb.append("     CAB.STATUSNOTA = 'L' AND");
        sqlSb.append("     CAB.TIPMOV IN ('C') AND ");
        sqlSb.append("     PAR.FORNECEDOR='S' AND");
        sqlSb.append("     PAR.ATIVO='S'");
        // The date condition is appended behind a -- line comment tagged #DTINTERVALO, so as
        // returned it adds nothing; once that tag text is rewritten it compares CAB.DTNEG and
        // needs :DATAINICIO bound.
        if (usaPeriodo) {
            sqlSb.append("     --#DTINTERVALO AND CAB.DTNEG>=:DATAINICIO");
        }
        return sqlSb.toString();
    }

    /**
     * Finds active suppliers whose own CODTIPPARC has a TGFGRA row for the product, minus those
     * already on the quotation item. The comma join is resolved by the CODTIPPARC equality, and
     * DISTINCT removes repeats when TGFGRA holds several rows for one type and product.
     */
    public static String quePerfilConsumo() {
        StringBuffer sqlSb = new StringBuffer();

        sqlSb.append("  SELECT DISTINCT C.CODPARC");
        sqlSb.append("  FROM TGFPAR C, TGFGRA G");
        sqlSb.append("  WHERE C.FORNECEDOR = 'S'");
        sqlSb.append("    AND C.ATIVO = 'S'");
        sqlSb.append("    AND NOT EXISTS (SELECT 1 FROM TGFITC CT");
        sqlSb.append("                    WHERE CT.NUMCOTACAO = :NUMCOTACAO");
        sqlSb.append("                    AND CT.CODPARC = C.CODPARC");
        sqlSb.append("                    AND CT.CODPROD = :CODPROD");
        sqlSb.append("                    AND CT.DIFERENCIADOR = :DIFERENCIADOR");
        sqlSb.append("                    AND CT.CODLOCAL = :CODLOCAL");
        sqlSb.append("                    AND CT.CONTROLE = :CONTROLE");
        sqlSb.append("                    AND CT.CABECALHO = 'N')");
        sqlSb.append("    AND G.CODPROD = :CODPROD");
        sqlSb.append("    AND G.CODTIPPARC = C.CODTIPPARC");

        return sqlSb.toString();
    }

    /**
     * Works like quePerfilConsumo, except the partner's types come from TGFPPA rather than
     * TGFPAR.CODTIPPARC. A partner listed in TGFPPA under several types qualifies through any one
     * of them, and DISTINCT keeps one row per partner.
     */
    public static String quePerfilConsumoTodos() {
        StringBuffer sqlSb = new StringBuffer();

        sqlSb.append("  SELECT DISTINCT C.CODPARC");
        sqlSb.append("  FROM TGFPAR C, TGFGRA G, TGFPPA PPA");
        sqlSb.append("  WHERE C.FORNECEDOR = 'S'");
        sqlSb.append("    AND C.ATIVO = 'S'");
        sqlSb.append("    AND NOT EXISTS (SELECT 1 FROM TGFITC CT");
        sqlSb.append("                    WHERE CT.NUMCOTACAO = :NUMCOTACAO");
        sqlSb.append("                    AND CT.CODPARC = C.CODPARC");
        sqlSb.append("                    AND CT.CODPROD = :CODPROD");
        sqlSb.append("                    AND CT.CODLOCAL = :CODLOCAL");
        sqlSb.append("                    AND CT.CONTROLE = :CONTROLE");
        sqlSb.append("                    AND CT.DIFERENCIADOR = :DIFERENCIADOR");
        sqlSb.append("                    AND CT.CABECALHO = 'N')");
        sqlSb.append("    AND G.CODPROD = :CODPROD");
        sqlSb.append("    AND G.CODTIPPARC = PPA.CODTIPPARC");
        sqlSb.append("    AND C.CODPARC = PPA.CODPARC");

        return sqlSb.toString();
    }

    /**
     * Returns suppliers with a TGFITC row for the product and CONTROLE in any quotation, joined to
     * TGFCOT for its DHINIC, excluding those already on this quotation item. CABECALHO of the
     * matched ITC row is not filtered here, so any row with that partner code counts.
     */
    public static String queJaCotaram(boolean usaPeriodo) {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append(" SELECT ");
        sqlSb.append("     DISTINCT(ITC.CODPARC)");
        sqlSb.append(" FROM");
        sqlSb.append("     TGFITC ITC INNER JOIN TGFPAR PAR ON ITC.CODPARC=PAR.CODPARC");
        sqlSb.append("     INNER JOIN TGFCOT CO ON CO.NUMCOTACAO = ITC.NUMCOTACAO");
        sqlSb.append("     WHERE NOT EXISTS (SELECT 1 FROM TGFITC CT");
        sqlSb.append("                   WHERE CT.NUMCOTACAO = :NUMCOTACAO");
        sqlSb.append("                   AND CT.CODPARC = PAR.CODPARC");
        sqlSb.append("                   AND CT.CODPROD = :CODPROD");
        sqlSb.append("                   AND CT.DIFERENCIADOR = :DIFERENCIADOR");
        sqlSb.append("                   AND CT.CODLOCAL = :CODLOCAL");
        sqlSb.append("                   AND CT.CONTROLE = :CONTROLE");
        sqlSb.append("                   AND CT.CABECALHO = 'N') AND");
        sqlSb.append("     ITC.CODPROD = :CODPROD AND");
        sqlSb.append("     ITC.CONTROLE = :CONTROLE AND ");
        sqlSb.append("     PAR.FORNECEDOR='S' AND");
        sqlSb.append("     PAR.ATIVO='S'");
        // This uses the same inert -- tag pattern as queJaForneceram, but compares the quotation
        // start CO.DHINIC.
        if (usaPeriodo) {
            sqlSb.append("     --#DTINTERVALO AND CO.DHINIC>= :DATAINICIO");
        }
        return sqlSb.toString();
    }

    /**
     * Builds suggestion rows, ordered by NOMEPARC, with these columns: partner code, the column
     * named by campoApresentacaoParceiro, the count of active contacts with ENVIANOTIFCOTA = 'S',
     * the latest note date with TIPMOV 'C' and STATUSNOTA 'L', and the count of such notes.
     */
    public static String queDadosSugestao(boolean usaInClause, String campoApresentacaoParceiro) {
        StringBuffer sbSqlSugestao = new StringBuffer();
        // Only this fragment goes through String.format, so the column name is inserted now while
        // the later %s slot stays literal.
        sbSqlSugestao.append(String.format("SELECT P.CODPARC,P.%s,", campoApresentacaoParceiro));
        sbSqlSugestao.append(" (SELECT COUNT(C.CODCONTATO) FROM TGFCTT C WHERE C.CODPARC = P.CODPARC AND C.ENVIANOTIFCOTA='S' AND C.ATIVO='S'),");
        // #WHEREDATAINICIO sits in both note subqueries and is returned unchanged; it must be
        // replaced, by a date condition or by nothing, before the text is valid SQL.
        sbSqlSugestao.append(" (SELECT MAX(N.DTNEG) FROM TGFCAB N WHERE N.TIPMOV='C' AND N.STATUSNOTA='L' AND N.CODPARC=P.CODPARC #WHEREDATAINICIO),");
        sbSqlSugestao.append(" (SELECT COUNT(N.NUNOTA)FROM TGFCAB N WHERE N.TIPMOV='C' AND N.STATUSNOTA='L' AND N.CODPARC=P.CODPARC #WHEREDATAINICIO)");
        sbSqlSugestao.append(" FROM TGFPAR P");
        // usaInClause picks the slot shape: IN (%s) takes a comma list and = %s takes a single
        // code. In both cases %s must be filled afterwards, e.g. String.format(sql, "10,20")
        // yields WHERE P.CODPARC IN (10,20).
        if (usaInClause) {
            sbSqlSugestao.append(" WHERE P.CODPARC IN (%s) ");
        } else {
            sbSqlSugestao.append(" WHERE P.CODPARC = %s");
        }
        sbSqlSugestao.append(" ORDER BY P.NOMEPARC");
        return sbSqlSugestao.toString();
    }

    /**
     * Acts as an existence probe: a row comes back only if :CODPARC already holds a non-header
     * TGFITC row for the item key, the same test the candidate queries negate.
     */
    public static String queVinculoItemCotacaoParceiro() {
        StringBuffer sbSql = new StringBuffer();
        sbSql.append("SELECT 1 FROM TGFITC CT");
        sbSql.append("  WHERE CT.NUMCOTACAO = :NUMCOTACAO");
        sbSql.append("  AND CT.CODPARC = :CODPARC");
        sbSql.append("  AND CT.CODPROD = :CODPROD");
        sbSql.append("  AND CT.CODLOCAL = :CODLOCAL");
        sbSql.append("  AND CT.CONTROLE = :CONTROLE");
        sbSql.append("  AND CT.DIFERENCIADOR = :DIFERENCIADOR");
        sbSql.append("  AND CT.CABECALHO = 'N'");
        return sbSql.toString();
    }

    /**
     * Lists the distinct active suppliers already on the quotation item, the positive counterpart
     * of the NOT EXISTS blocks; all five item-key parameters must be bound.
     */
    public static String queFornecedoresItemCotacao() {
        StringBuffer sbSql = new StringBuffer();
        sbSql.append(" SELECT");
        sbSql.append("    DISTINCT(ITC.CODPARC)");
        sbSql.append(" FROM");
        sbSql.append("    TGFITC ITC INNER JOIN TGFPAR PAR ON ITC.CODPARC=PAR.CODPARC");
        sbSql.append("    WHERE ");
        sbSql.append("    ITC.NUMCOTACAO = :NUMCOTACAO AND \t    ");
        sbSql.append("    ITC.CODPROD = :CODPROD AND ");
        sbSql.append("    ITC.DIFERENCIADOR = :DIFERENCIADOR AND ");
        sbSql.append("    ITC.CODLOCAL = :CODLOCAL AND ");
        sbSql.append("    ITC.CONTROLE = :CONTROLE AND ");
        sbSql.append("    ITC.CABECALHO = 'N' AND ");
        sbSql.append("    PAR.FORNECEDOR='S' AND");
        sbSql.append("    PAR.ATIVO='S'");
        return sbSql.toString();
    }

    /**
     * Returns purchase history for one product: note number, partner code and presentation column,
     * quantity, date and unit value from notes with TIPMOV 'C' and STATUSNOTA 'L' since :DATAINIC.
     * The parameter is named :DATAINIC here, not :DATAINICIO, and rows are ordered by the
     * presentation column rather than by date.
     */
    public static String queUltimasCompras(String campoApresentacaoParceiro) {
        StringBuffer sbSql = new StringBuffer();
        sbSql.append(String.format("SELECT CAB.NUMNOTA,PAR.CODPARC,PAR.%s,ITE.QTDNEG,CAB.DTNEG,ITE.VLRUNIT", campoApresentacaoParceiro));
        sbSql.append(" FROM  TGFCAB CAB ,TGFITE ITE ,TGFPAR PAR");
        sbSql.append(" WHERE  CAB.TIPMOV = 'C'  AND CAB.STATUSNOTA = 'L'  AND CAB.DTNEG >= :DATAINIC  ");
        sbSql.append(" AND ITE.CODPROD = :CODPROD  AND CAB.NUNOTA = ITE.NUNOTA   AND CAB.CODPARC = PAR.CODPARC");
        sbSql.append(String.format(" ORDER BY PAR.%s", campoApresentacaoParceiro));
        return sbSql.toString();
    }

    /**
     * Summarises approved supplier rows (SITUACAO 'A', CABECALHO 'N') for one quotation item, with
     * presentation text for partner, payment type, company, cost centre, nature and project, plus
     * prices, surcharges, discounts, freight and delivery data. Each of the six presentation
     * lookups is a separate getCampoApresentacao call, and each call obtains a facade.
     */
    public static String queFornResumoItensAprovados(EntityFacade dwfEntityFacade) throws Exception {
        StringBuffer sbSql = new StringBuffer();

        sbSql.append(" SELECT IT.CODPARC,");

        String apresParceiro = getCampoApresentacao("Parceiro");
        // RTRIM strips trailing blanks from each looked-up description column.
        sbSql.append(String.format(" RTRIM(PA.%s),",apresParceiro));
        sbSql.append("        IT.CODTIPVENDA,");

        String apresTipNeg = getCampoApresentacao("TipoNegociacao");
        sbSql.append(String.format(" RTRIM(TV.%s),",apresTipNeg));

        String apresEmpresa = getCampoApresentacao("Empresa");
        sbSql.append(String.format("         CO.CODEMP,"));
        sbSql.append(String.format(" RTRIM(EM.%s), ",apresEmpresa));

        String apresCentCus = getCampoApresentacao("CentroResultado");
        sbSql.append(String.format("         CO.CODCENCUS,"));
        sbSql.append(String.format(" RTRIM(CUS.%s), ",apresCentCus));

        String apresNatureza = getCampoApresentacao("Natureza");
        sbSql.append(String.format("         CO.CODNAT,"));
        sbSql.append(String.format(" RTRIM(NA.%s),  ",apresNatureza));

        String apresProj = getCampoApresentacao("Projeto");
        sbSql.append(String.format("         CO.CODPROJ,"));
        sbSql.append(String.format(" RTRIM(PR.%s), ",apresProj));

        // VLRACRESC, PERCACRESC, VLRDESC, PERCDESC and FRETE come back as 0 when null, while PRECO
        // and QTDCOTADA pass through as stored. NUMEROOS is read from the header row joined as
        // ITCAB.
        sbSql.append(" IT.QTDCOTADA, IT.PRECO, IT.OBS, IT.PRAZOENTREGA, ITCAB.NUMEROOS, nullValue(IT.VLRACRESC,0) AS VLRACRESC,  nullValue(IT.PERCACRESC,0) AS PERCACRESC, "
                + "nullValue(IT.VLRDESC,0) AS VLRDESC,  nullValue(IT.PERCDESC,0) AS PERCDESC, nullValue(IT.FRETE,0) AS FRETE");
        sbSql.append(" , IT.MODFRETE, ");
        sbSql.append("  IT.DHENTREGA, ");
        sbSql.append("      IT.CODPROD, ");
        sbSql.append("      RTRIM(PRO.DESCRPROD) AS DESCRPROD, ");
        sbSql.append("      IT.CODVOL, ");
        sbSql.append("      RTRIM(VOL.DESCRVOL) AS DESCRVOL, ");
        sbSql.append("      IT.CONTROLE, ");
        sbSql.append("      IT.NUMCOTACAO, ");
        sbSql.append("      IT.CODLOCAL, ");
        sbSql.append("      RTRIM(LOC.DESCRLOCAL) AS DESCRLOCAL, ");
        sbSql.append("      IT.DIFERENCIADOR, ");
        sbSql.append("      IT.CABECALHO, ");
        sbSql.append("      IT.CODMOEDA, IT.VLRMOEDA ");
        // When the mgecom.usa.produto.generico parameter is on, two more columns follow. They are
        // CODPRODESP and GENERICO, which is 'S' when the product has any TGFGXE row and 'N'
        // otherwise, so the column count depends on that parameter.
        if (MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico")) {
            sbSql.append("\t  , IT.CODPRODESP ");
            sbSql.append("    , (CASE WHEN EXISTS(SELECT 1 FROM TGFGXE G WHERE G.CODPROD = IT.CODPROD) THEN 'S' ELSE 'N' END) AS GENERICO ");
        }

        // FROM mixes comma joins with LEFT JOIN chains. The chain after IT hangs lookups on the
        // item row, the chain after CO hangs company, cost centre, nature and project on the
        // quotation, and PA and CO are tied to IT by WHERE equalities.
        sbSql.append(" FROM TGFPAR PA, TGFITC IT");
        sbSql.append("      LEFT JOIN TGFPRO PRO ON PRO.CODPROD = IT.CODPROD ");
        sbSql.append("      LEFT JOIN TGFVOL VOL ON VOL.CODVOL = IT.CODVOL ");
        sbSql.append("      LEFT JOIN TGFLOC LOC ON LOC.CODLOCAL = IT.CODLOCAL ");
        // The header row is either a CABECALHO = 'S' row or a non-header row with CODPARC = 0
        // sharing the five-part key. As a LEFT JOIN, an item without one still appears, with
        // NUMEROOS null.
        sbSql.append("      LEFT JOIN TGFITC ITCAB ON ITCAB.CODPROD = IT.CODPROD AND ITCAB.DIFERENCIADOR=IT.DIFERENCIADOR AND ITCAB.CONTROLE=IT.CONTROLE AND ITCAB.CODLOCAL=IT.CODLOCAL AND ITCAB.NUMCOTACAO=IT.NUMCOTACAO AND (ITCAB.CABECALHO='S' OR (ITCAB.CABECALHO='N' AND ITCAB.CODPARC=0))");
        sbSql.append("      LEFT JOIN TGFTPV TV ON IT.CODTIPVENDA = TV.CODTIPVENDA,");
        sbSql.append("      TGFCOT CO LEFT JOIN TSIEMP EM ON CO.CODEMP = EM.CODEMP");
        sbSql.append("      LEFT JOIN TSICUS CUS ON CO.CODCENCUS = CUS.CODCENCUS");
        sbSql.append("      LEFT JOIN TGFNAT NA ON  CO.CODNAT = NA.CODNAT");
        sbSql.append("      LEFT JOIN TCSPRJ PR ON CO.CODPROJ = PR.CODPROJ");
        sbSql.append(" WHERE IT.CODPARC = PA.CODPARC");
        // This partner filter tag sits inside a block comment, so it stays inert until the marker
        // text is rewritten.
        sbSql.append("/*ONLYCODPARC #FILTROCODPARC# ONLYCODPARC*/");
        sbSql.append("   AND IT.NUMCOTACAO = CO.NUMCOTACAO");
        sbSql.append("   AND PA.FORNECEDOR = 'S' AND PA.ATIVO = 'S'");
        sbSql.append("   AND IT.SITUACAO = 'A'");
        sbSql.append("   AND IT.CABECALHO = 'N'");
        sbSql.append("   AND IT.CODPROD = :CODPROD");
        sbSql.append("   AND IT.DIFERENCIADOR = :DIFERENCIADOR");
        sbSql.append("   AND IT.CONTROLE = :CONTROLE");
        sbSql.append("   AND IT.CODLOCAL = :CODLOCAL");
        sbSql.append("   AND IT.NUMCOTACAO = :NUMCOTACAO");
        // Keeps only the TGFTPV version with the latest DHALTER for the item's CODTIPVENDA; e.g.
        // two versions leave one row, the newer. Because this is a WHERE test on TV, rows whose
        // CODTIPVENDA has no TGFTPV match drop out despite the LEFT JOIN.
        sbSql.append("   AND TV.DHALTER = (SELECT MAX(VD.DHALTER) FROM TGFTPV VD WHERE VD.CODTIPVENDA=IT.CODTIPVENDA) ");

        return sbSql.toString();
    }


    /**
     * Counts TGFITC rows for :CODPARC with SITUACAO 'E' and TIPOCOLPRECO 'ONLINE' whose header has
     * STATUSPRODCOT other than F, C or A, and whose volume, product, location and quotation rows
     * exist. The two trailing block comments hold optional filter tags for the COLETASPARCEIRO and
     * TOTALITENS variants.
     */
    public static String queryTotalItensParceiro() {
        StringBuilder sb = new StringBuilder();

        sb.append("\tSELECT COUNT(*)");
        sb.append("\t\t\tFROM TGFITC ITC");
        sb.append("\t\t\tLEFT JOIN TGFITC_COT COT");
        sb.append("\t\t\t  ON COT.NUMCOTACAO = ITC.NUMCOTACAO");
        sb.append("\t\t\t AND COT.CODPROD = ITC.CODPROD");
        sb.append("\t\t\t AND COT.CODPARC = ITC.CODPARC");
        // STATUSPROD = 'P' is placed in the ON clause, so items without such a TGFITC_COT row are
        // kept with COT columns null instead of being removed.
        sb.append("\t\t\t AND COT.CONTROLE = ITC.CONTROLE AND COT.STATUSPROD='P'");
        sb.append("\t\t\tLEFT JOIN TGFPAP PAP ON PAP.CODPARC = ITC.CODPARC ");
        sb.append("\t\t\t AND PAP.CODPROD = ITC.CODPROD");
        sb.append("\t\t\tINNER JOIN TGFVOL VOL ON VOL.CODVOL = ITC.CODVOL ");
        sb.append("\t\t\tINNER JOIN TGFITC ITCAB ON ");
        sb.append("\t\t\t\tITCAB.STATUSPRODCOT NOT IN ('F','C','A') AND ITCAB.CODPROD = ITC.CODPROD");
        sb.append("            \tAND ITCAB.CODLOCAL = ITC.CODLOCAL");
        sb.append("            \tAND ITCAB.DIFERENCIADOR = ITC.DIFERENCIADOR");
        sb.append("            \tAND ITCAB.CONTROLE = ITC.CONTROLE");
        sb.append("            \tAND ITCAB.NUMCOTACAO = ITC.NUMCOTACAO");
        sb.append("            \tAND (ITCAB.CABECALHO='S' OR (ITCAB.CABECALHO='N' AND ITCAB.CODPARC = 0))");
        sb.append("\t\t\tINNER JOIN TGFPRO PRO");
        sb.append("\t\t\t ON PRO.CODPROD = ITC.CODPROD");
        sb.append("\t\t\tINNER JOIN TGFLOC LOC");
        sb.append("\t\t\t ON LOC.CODLOCAL = ITC.CODLOCAL");
        sb.append("\t\t\tINNER JOIN TGFCOT COTA ON ITC.NUMCOTACAO = COTA.NUMCOTACAO");
        sb.append("\t\t\t LEFT JOIN TSIEMP EMP ON EMP.CODEMP=COTA.CODEMP");
        sb.append("\t\t   WHERE ITC.SITUACAO = 'E' ");
        sb.append("\t\t\t AND ITC.CODPARC=:CODPARC ");
        sb.append("\t\t\t AND ITC.TIPOCOLPRECO = 'ONLINE'");
        // TGFPAP may hold several SEQUENCIA rows for the partner and product, and the LEFT JOIN
        // would multiply them. Keeping the lowest SEQUENCIA, or rows with no TGFPAP entry at all,
        // makes each item count once: sequences 1 and 3 give two joined rows, and only the one
        // with 1 passes.
        sb.append("\t\t\t AND (PAP.SEQUENCIA = (SELECT MIN(PA.SEQUENCIA) FROM TGFPAP PA  WHERE PA.CODPARC = ITC.CODPARC AND PA.CODPROD = ITC.CODPROD)");
        sb.append("\t\t\t      OR NOT EXISTS (SELECT 1 FROM TGFPAP PA WHERE PA.CODPARC = ITC.CODPARC AND PA.CODPROD = ITC.CODPROD))");
        sb.append("\t\t\t/*COLETASPARCEIRO #FILTERCODPROD#  #FILTERNOMEPROD# #FILTERCOTACAO# COLETASPARCEIRO*/");
        sb.append("\t\t\t/*TOTALITENS #FILTROPROD# #FILTROCOTACAO# TOTALITENS*/");

        return sb.toString();
    }

    /**
     * Builds a partner's item list from the resource queItensCotacaoPortal.sql, wrapped as derived
     * table CONS. Three comment placeholders in that file are swapped for user-field columns and
     * the company column with a ROW_NUMBER marker, and #EXIBELOCAL# becomes 'S' or 'N' from
     * usaLocal.
     */
    public static String queryItensParceiro(boolean usaLocal) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT CONS.* FROM (");

        // EMP.<presentation column> AS APEMPRESA gives company text a fixed alias. The ROW_NUMBER
        // over #ORDENACAO# stays inside a COLETASPARCEIRO block comment, so LINHA exists only once
        // that block is uncommented with an ordering filled in.
        String listaCampos = String.format(", EMP.%s AS APEMPRESA ", getCampoApresentacao("Empresa"));
        listaCampos = listaCampos + "/*COLETASPARCEIRO ,ROW_NUMBER() OVER (#ORDENACAO#) AS LINHA COLETASPARCEIRO*/";

        // The SQL body is loaded through this class's resources, and any failure propagates as the
        // declared Exception.
        String query = NativeSql.loadSQLFromResource(ConsultasCotacao.class, "queItensCotacaoPortal.sql");

        // replaceAll reads its first argument as a regex, hence the escaped slashes and stars, and
        // its replacement uses replacement syntax, where dollar signs and backslashes are special.
        // Both user-field lists begin with a comma so they can follow an existing column, and an
        // empty list leaves nothing behind.
        query = query.replaceAll("\\/\\*#LISTAUSERFIELDS#\\*\\/", getUserFields());
        query = query.replaceAll("\\/\\*#USERFIELDSTGFITC#\\*\\/", getUserFieldsTgfitc());
        query = query.replaceAll("\\/\\*#FIMLISTACAMPOS#\\*\\/", listaCampos);
        // Every occurrence of #EXIBELOCAL# is replaced, so the resource may test it in several
        // places.
        query = query.replaceAll("#EXIBELOCAL#", usaLocal ? "S" : "N");

        sb.append(query);
        sb.append(") CONS ");
        // This paging filter on LINHA, with :LINHAINICIO and :LINHAFIM, is inert inside its block
        // comment and also needs the COLETASPARCEIRO block active to have LINHA.
        sb.append("/*WHERELINHA WHERE LINHA >= :LINHAINICIO AND LINHA <= :LINHAFIM WHERELINHA*/");

        return sb.toString();
    }

    /**
     * Runs in three levels. The inner select joins each non-header TGFITC row for :CODPARC to its
     * header, product, volume, location, quotation and company, and derives SITUACAO and
     * TOTALPRODUTO; rows with SITUACAO P, E or F are excluded there. Level CO picks named columns
     * and may add LINHA, and CON applies paging.
     */
    public  static  String queryUltNegItensCotados() throws Exception {
        String apresEmpresa = getCampoApresentacao("Empresa");

        StringBuilder sb = new StringBuilder();

        sb.append(" SELECT CON.*");
        sb.append("   FROM (SELECT SITUACAO,TOTALPRODUTO,STATUSPRODCOT,");
        sb.append("                CODPROD,");
        sb.append("                DESCRPROD,PRODDECVLR,PRODDECQTD,TITCONTEST,");
        sb.append("                CONTROLE,");
        sb.append("                CODLOCAL,");
        sb.append("                DESCRLOCAL,");
        sb.append("                CODVOL,");
        sb.append("                DESCRVOL,");
        sb.append("                QTDCOTADA,");
        sb.append("                PRECO,");
        sb.append("                PRECOCALC,");
        sb.append("                PERCDESC,");
        sb.append("                VLRDESC,");
        sb.append("                DHENTREGA,");
        sb.append("                DTLIMITE,");
        sb.append("                MARCA,");
        sb.append("                NUMCOTACAO,");
        sb.append("                OBS,");
        // The company presentation column is selected under its own name, matching the alias it
        // gets in the inner select.
        sb.append(String.format("                %s,", apresEmpresa));
        sb.append("                DTCOLETAPRECO,");
        sb.append("                DIFERENCIADOR,FRETE,IPI,VLRSUBST /*BUSCAITENS ,");
        sb.append("\t\t   \tROW_NUMBER() OVER (#ORDENACAO#) AS LINHA BUSCAITENS*/ ");
        // CASE takes the first matching branch. SITUACAO 'R' with PRECO 10 and header
        // STATUSPRODCOT 'A' yields '1', and the same row under header 'N' falls through to '3'. A
        // row fitting no branch, such as SITUACAO 'A' with PRECO 0, gets SITUACAO null.
        sb.append("           FROM (SELECT CASE");
        sb.append("                          WHEN (I.SITUACAO IN ('A','F') AND (I.PRECO > 0 AND I.PRECO IS NOT NULL)) THEN '0'");
        sb.append("                          WHEN (I.SITUACAO IN ('N','R', 'G') AND  I.PRECO > 0  AND ITCAB.STATUSPRODCOT IN ('A', 'F')) THEN '1'");
        sb.append("                          WHEN (I.SITUACAO = 'C') THEN '2'");
        sb.append("                          WHEN (I.SITUACAO in ('R', 'G') AND (I.PRECO > 0 OR I.PRECO IS NOT NULL)) THEN '3'");
        sb.append("                          WHEN (I.SITUACAO = 'N' AND (I.PRECO = 0 OR I.PRECO IS  NULL)) THEN '4'");
        sb.append("                        END as SITUACAO,");
        sb.append("                        I.CODPROD,");
        sb.append("                        P.DESCRPROD,P.MARCA,P.DECVLR AS PRODDECVLR,P.DECQTD AS PRODDECQTD,P.TITCONTEST,P.TIPCONTEST,");
        sb.append("                        I.CONTROLE,");
        sb.append("                        I.CODLOCAL,");
        sb.append("                        L.DESCRLOCAL,");
        sb.append("                        I.CODVOL,");
        sb.append("                        VOL.DESCRVOL,");
        sb.append("                        nullValue(I.QTDCOTADA,0) AS QTDCOTADA,");
        sb.append("                        nullValue(I.PRECO,0) AS PRECO,");
        sb.append("                        I.PRECOCALC,");
        sb.append("                        I.PERCDESC,");
        sb.append("                        I.VLRDESC,");
        sb.append("                        I.DHENTREGA,");
        sb.append("                        ITCAB.DTLIMITE,");
        sb.append("                        I.DTCOLETAPRECO,");
        sb.append("                        I.NUMCOTACAO,");
        sb.append("                        I.OBS,");
        sb.append("                        ITCAB.STATUSPRODCOT,");
        sb.append("                        I.DIFERENCIADOR,");
        sb.append("                        nullValue(I.VLRSUBST,0) AS VLRSUBST,");
        sb.append("                        nullValue(I.FRETE,0) AS FRETE,");
        sb.append("                        nullValue(I.IPI,0) AS IPI,");
        // TOTALPRODUTO is quantity × (price + VLRSUBST + FRETE + IPI − VLRDESC), with nulls as 0;
        // e.g. 2 × (10 + 1 + 3 + 0.5 − 2) = 25. PERCDESC is selected but does not enter this
        // total.
        sb.append("                        (nullValue(I.QTDCOTADA,0)*(nullValue(I.PRECO,0)+nullValue(I.VLRSUBST,0)+nullValue(I.FRETE,0)+nullValue(I.IPI,0)-nullValue(i.VLRDESC,0))) AS TOTALPRODUTO,");
        sb.append(String.format("                        EMP.%s AS %s", apresEmpresa, apresEmpresa));
        sb.append("                   FROM TGFITC I");
        sb.append("\t\t\tINNER JOIN TGFITC ITCAB ON ");
        // Header rows are excluded here only for STATUSPRODCOT 'C', a narrower test than the count
        // query's F, C and A.
        sb.append("\t\t\t\tITCAB.STATUSPRODCOT NOT IN ('C') AND ITCAB.CODPROD = I.CODPROD");
        sb.append("            \tAND ITCAB.CODLOCAL = I.CODLOCAL");
        sb.append("            \tAND ITCAB.DIFERENCIADOR = I.DIFERENCIADOR");
        sb.append("            \tAND ITCAB.CONTROLE = I.CONTROLE");
        sb.append("            \tAND ITCAB.NUMCOTACAO = I.NUMCOTACAO");
        sb.append("            \tAND (ITCAB.CABECALHO='S' OR (ITCAB.CABECALHO='N' AND ITCAB.CODPARC = 0))");
        sb.append("                  INNER JOIN TGFVOL VOL");
        sb.append("                     ON VOL.CODVOL = I.CODVOL");
        sb.append("                  INNER JOIN TGFPRO P");
        sb.append("                     ON I.CODPROD = P.CODPROD");
        sb.append("                  INNER JOIN TGFLOC L");
        sb.append("                     ON I.CODLOCAL = L.CODLOCAL");
        sb.append("                  INNER JOIN TGFCOT COT");
        sb.append("                     ON I.NUMCOTACAO = COT.NUMCOTACAO");
        sb.append("                   LEFT JOIN TSIEMP EMP");
        sb.append("                     ON EMP.CODEMP = COT.CODEMP");
        // #FILTROSITUACAO# and the product, name and quotation filter tags below are bare text,
        // not inside comments, so they must be replaced with a condition or empty text before the
        // statement can run.
        sb.append("                    WHERE I.SITUACAO NOT IN ('P','E','F') #FILTROSITUACAO#");
        sb.append("                    AND I.CABECALHO='N'");
        sb.append("                    AND I.CODPARC=:CODPARC");
        sb.append("                    #FILTERCODPROD#  #FILTERNOMEPROD# #FILTERCOTACAO#");
        sb.append("                  ) CO) CON");
        // Paging on LINHA stays inert until both BUSCAITENS blocks are uncommented, this one and
        // the one around ROW_NUMBER.
        sb.append(" /*BUSCAITENS WHERE LINHA >= :LINHAINICIO");
        sb.append("    AND LINHA <= :LINHAFIM BUSCAITENS*/");

        return  sb.toString();
    }

    /**
     * Returns the last prices a partner quoted for a product and CONTROLE, newest collection date
     * first. Only rows in SITUACAO A or F with a positive price, or N with a positive price, are
     * read, and only when their header is not STATUSPRODCOT 'C'.
     */
    public static String queryUltimosItensCotados(boolean exibeLocalCot) throws Exception {

        StringBuilder sb = new StringBuilder();

        // The SQLSERVER blocks keep the derived-table alias inside comments, so as returned the
        // subquery has no alias.
        sb.append("SELECT /*SQLSERVER CON.SQLSERVER*/* FROM ");
        sb.append("\t(SELECT CASE");
        sb.append("        \tWHEN (ITC.SITUACAO IN ('A','F') AND (ITC.PRECO > 0 OR ITC.PRECO IS NOT NULL)) THEN '0'");
        sb.append("        \tWHEN (ITC.SITUACAO = 'N' AND (ITC.PRECO > 0)) THEN '1'");
        sb.append("        END AS SITUACAO, nullValue(ITC.PRECO,0) AS PRECO,ITC.DTCOLETAPRECO AS DTCOLETAPRECO,");
        // With exibeLocalCot each row keeps its location and is limited to :CODLOCAL. Without it,
        // quantities are summed across locations per situation, price and date: 5 and 3 units at
        // two locations with matching situation, price and date give one row of 8.
        if (exibeLocalCot) {
            sb.append("\t\t\t\t ITC.CODLOCAL AS CODLOCAL,");
            sb.append("\t\t\t\t LOC.DESCRLOCAL AS DESCRLOCAL,");
            sb.append("\t\t\t\t nullValue(ITC.QTDCOTADA,0) AS QTDCOTADA,");
        } else {
            sb.append("\t\t\t\tnullValue(SUM(ITC.QTDCOTADA),0) AS QTDCOTADA,");
        }
        // LINHA numbers rows by DTCOLETAPRECO descending. The outer page filter on it is always
        // active here, so :LINHAINICIO and :LINHAFIM must always be bound.
        sb.append("  ROW_NUMBER() OVER(ORDER BY ITC.DTCOLETAPRECO DESC ) AS LINHA ");

        sb.append("\t\t\tFROM TGFITC ITC");
        sb.append("\t\t\tINNER JOIN TGFITC ITCAB ON ");
        sb.append("\t\t\t\tITCAB.STATUSPRODCOT NOT IN ('C') AND ITCAB.CODPROD = ITC.CODPROD");
        sb.append("            \tAND ITCAB.CODLOCAL = ITC.CODLOCAL");
        sb.append("            \tAND ITCAB.DIFERENCIADOR = ITC.DIFERENCIADOR");
        sb.append("            \tAND ITCAB.CONTROLE = ITC.CONTROLE");
        sb.append("            \tAND ITCAB.NUMCOTACAO = ITC.NUMCOTACAO");
        sb.append("            \tAND (ITCAB.CABECALHO='S' OR (ITCAB.CABECALHO='N' AND ITCAB.CODPARC = 0))");
        sb.append("\t\t\tLEFT JOIN TGFLOC LOC");
        sb.append("\t\t\t ON LOC.CODLOCAL = ITC.CODLOCAL");
        sb.append("\t\t   WHERE ((ITC.SITUACAO IN ('A','F') AND (ITC.PRECO > 0 AND ITC.PRECO IS NOT NULL)) OR (ITC.SITUACAO = 'N' AND (ITC.PRECO > 0))) ");
        sb.append("\t\t\tAND ITC.CODPARC = :CODPARC");
        sb.append("\t\t\tAND ITC.CONTROLE = :CONTROLE");
        sb.append("\t\t\tAND ITC.CODPROD = :CODPROD");
        sb.append("\t\t\tAND ITC.CABECALHO = 'N'");
        // The GROUP BY lists SITUACAO, PRECO and DTCOLETAPRECO, the non-aggregated inputs of this
        // mode's select list, so the CASE and ROW_NUMBER stay valid.
        if (!exibeLocalCot) {
            sb.append("\t\t   GROUP BY ITC.SITUACAO, ITC.PRECO,  ITC.DTCOLETAPRECO");
        } else {
            sb.append("\t\t\tAND ITC.CODLOCAL = :CODLOCAL");
        }
        sb.append(" ) /*SQLSERVER AS CON SQLSERVER*/");
                sb.append(" WHERE LINHA >= :LINHAINICIO AND LINHA <= :LINHAFIM");

        return sb.toString();
    }


    /**
     * Looks up an entity's presentation field name through the data dictionary and obtains a
     * facade on every call. The builders splice the result unquoted into SQL as a column name.
     */
    public static String getCampoApresentacao(String entityName) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        return DataDictionaryUtils.getPresentationField(dwfFacade, entityName);
    }

    /**
     * Collects user-defined columns from the quotation resource configuration read with key zero.
     * Each child of camposFormulario flagged as a user field adds ",ALIAS.nome", with the alias
     * chosen by tabela (COT, PRO, ITC or COTA), and other tables are skipped. For example,
     * TGFPRO/AD_A then TGFITC/AD_B give ",PRO.AD_A,ITC.AD_B", and a missing config or
     * camposFormulario yields empty text.
     */
    private static String getUserFields() throws Exception {
        Element config;
        String metadata = "br.com.meldaria.swb.cotacao.rotinas.cotacao";

        config = ConfiguracaoRecursoHelper.getConfigAsElement(metadata, BigDecimal.ZERO);

        String userFields = "";

        if (config != null) {
            Element camposFormulario = config.getChild("camposFormulario");

            if (camposFormulario != null) {
                for (Element c : (List<Element>) camposFormulario.getChildren()) {
                    // Boolean.valueOf accepts only "true", ignoring case, and treats a missing
                    // attribute as false. Flagged entries must carry a tabela attribute, because
                    // equals is called on it.
                    if (Boolean.valueOf(c.getAttributeValue("userField"))) {
                        if (c.getAttributeValue("tabela").equals("TGFITC_COT")) {
                            userFields += ",COT." + c.getAttributeValue("nome");
                        } else if (c.getAttributeValue("tabela").equals("TGFPRO")) {
                            userFields += ",PRO." + c.getAttributeValue("nome");
                        } else if (c.getAttributeValue("tabela").equals("TGFITC")) {
                            userFields += ",ITC." + c.getAttributeValue("nome");
                        } else if (c.getAttributeValue("tabela").equals("TGFCOT")) {
                            userFields += ",COTA." + c.getAttributeValue("nome");
                        }
                    }
                }
            }
        }

        return userFields;
    }

    /**
     * Walks the configuration the same way as getUserFields but keeps only TGFITC entries, always
     * with the ITC alias. It reads the configuration again instead of reusing the first result.
     */
    private static String getUserFieldsTgfitc() throws Exception {
        Element config;
        String metadata = "br.com.meldaria.swb.cotacao.rotinas.cotacao";

        config = ConfiguracaoRecursoHelper.getConfigAsElement(metadata, BigDecimal.ZERO);

        String userFields = "";

        if (config != null) {
            Element camposFormulario = config.getChild("camposFormulario");

            if (camposFormulario != null) {
                for (Element c : (List<Element>) camposFormulario.getChildren()) {
                    if (Boolean.valueOf(c.getAttributeValue("userField"))) {
                        if (c.getAttributeValue("tabela").equals("TGFITC")) {
                            userFields += ",ITC." + c.getAttributeValue("nome");
                        }
                    }
                }
            }
        }

        return userFields;
    }
}
