<?xml version="1.0" encoding="UTF-8"?>
<!--
	Turns the tidied XHTML of JIRA's renderers into FO. PdfRendererTool keeps what is inside the block
	with role="html:body", so that block must not carry the namespace declaration (the wrapper does).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:h="http://www.w3.org/1999/xhtml"
		exclude-result-prefixes="h">

	<xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes" indent="no"/>

	<xsl:template match="/">
		<fo:wrapper><xsl:apply-templates select="h:html/h:body"/></fo:wrapper>
	</xsl:template>

	<xsl:template match="h:body">
		<fo:block role="html:body"><xsl:apply-templates/></fo:block>
	</xsl:template>

	<!-- blocks -->

	<xsl:template match="h:p | h:div">
		<fo:block space-after="2mm"><xsl:apply-templates/></fo:block>
	</xsl:template>

	<xsl:template match="h:h1 | h:h2 | h:h3 | h:h4 | h:h5 | h:h6">
		<fo:block font-weight="bold" space-before="2mm" space-after="1mm" keep-with-next="always">
			<xsl:attribute name="font-size">
				<xsl:value-of select="concat(16 - substring(local-name(), 2), 'pt')"/>
			</xsl:attribute>
			<xsl:apply-templates/>
		</fo:block>
	</xsl:template>

	<xsl:template match="h:pre">
		<fo:block font-family="Courier" font-size="9pt" background-color="#F5F5F5" padding="1mm" space-after="2mm"
				linefeed-treatment="preserve" white-space-collapse="false" white-space-treatment="preserve"
				wrap-option="wrap"><xsl:apply-templates/></fo:block>
	</xsl:template>

	<!-- the line breaks that Tidy puts after <pre> and before </pre> are no content -->
	<xsl:template match="h:pre/text()">
		<xsl:variable name="start" select="1 + number(not(preceding-sibling::node()) and starts-with(., '&#10;'))"/>
		<xsl:variable name="end" select="string-length(.) - number(not(following-sibling::node()) and substring(., string-length(.)) = '&#10;')"/>
		<xsl:value-of select="substring(., $start, $end - $start + 1)"/>
	</xsl:template>

	<xsl:template match="h:blockquote">
		<fo:block start-indent="from-parent(start-indent) + 5mm" color="#505050" space-after="2mm"><xsl:apply-templates/></fo:block>
	</xsl:template>

	<xsl:template match="h:hr">
		<fo:block border-bottom="0.5pt solid #C0C0C0" space-after="2mm"/>
	</xsl:template>

	<xsl:template match="h:br">
		<fo:block/>
	</xsl:template>

	<!-- lists -->

	<xsl:template match="h:ul | h:ol">
		<fo:list-block provisional-distance-between-starts="5mm" provisional-label-separation="1mm" space-after="2mm">
			<xsl:apply-templates select="h:li"/>
		</fo:list-block>
	</xsl:template>

	<xsl:template match="h:li">
		<fo:list-item>
			<fo:list-item-label end-indent="label-end()">
				<fo:block>
					<xsl:choose>
						<xsl:when test="parent::h:ol"><xsl:value-of select="count(preceding-sibling::h:li) + 1"/>.</xsl:when>
						<xsl:otherwise>&#x2022;</xsl:otherwise>
					</xsl:choose>
				</fo:block>
			</fo:list-item-label>
			<fo:list-item-body start-indent="body-start()">
				<fo:block><xsl:apply-templates/></fo:block>
			</fo:list-item-body>
		</fo:list-item>
	</xsl:template>

	<!-- tables -->

	<xsl:template match="h:table">
		<fo:table table-layout="fixed" width="100%" border-collapse="collapse" space-after="2mm">
			<fo:table-body>
				<xsl:apply-templates select="h:tr | h:thead/h:tr | h:tbody/h:tr | h:tfoot/h:tr"/>
			</fo:table-body>
		</fo:table>
	</xsl:template>

	<xsl:template match="h:tr">
		<fo:table-row><xsl:apply-templates select="h:th | h:td"/></fo:table-row>
	</xsl:template>

	<xsl:template match="h:th | h:td">
		<fo:table-cell border="0.5pt solid #C0C0C0" padding="1mm">
			<xsl:if test="self::h:th">
				<xsl:attribute name="font-weight">bold</xsl:attribute>
				<xsl:attribute name="background-color">#F0F0F0</xsl:attribute>
			</xsl:if>
			<xsl:if test="@colspan">
				<xsl:attribute name="number-columns-spanned"><xsl:value-of select="@colspan"/></xsl:attribute>
			</xsl:if>
			<fo:block><xsl:apply-templates/></fo:block>
		</fo:table-cell>
	</xsl:template>

	<!-- inline -->

	<xsl:template match="h:b | h:strong">
		<fo:inline font-weight="bold"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="h:i | h:em | h:cite">
		<fo:inline font-style="italic"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="h:u | h:ins">
		<fo:inline text-decoration="underline"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="h:del | h:s | h:strike">
		<fo:inline text-decoration="line-through"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="h:code | h:tt | h:kbd">
		<fo:inline font-family="Courier"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="h:sup">
		<fo:inline baseline-shift="super" font-size="75%"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="h:sub">
		<fo:inline baseline-shift="sub" font-size="75%"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="h:a[@href]">
		<fo:basic-link external-destination="url('{@href}')" color="#3B73AF" text-decoration="underline"><xsl:apply-templates/></fo:basic-link>
	</xsl:template>

	<xsl:template match="h:img">
		<fo:external-graphic src="url('{@src}')" content-width="scale-down-to-fit" content-height="scale-down-to-fit"
				width="100%" scaling="uniform"/>
	</xsl:template>

	<!-- scripts and styles are no content -->
	<xsl:template match="h:script | h:style"/>

</xsl:stylesheet>
