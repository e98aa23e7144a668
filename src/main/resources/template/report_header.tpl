<body>
<style>
body { font-family: Arial, Helvetica, sans-serif; font-size: 10pt; }
th { background-color: #e0e0e0; }
td.sev1, td.sev2, td.sev3 { height: 6px; }
td.sev1 { background-color: #2e7d32; }
td.sev2 { background-color: #f9a825; }
td.sev3 { background-color: #c62828; }
td.number, td.number_m, td.total { text-align: right; }
td.total { font-weight: bold; }
td.finding_head, td.table2_head { font-weight: bold; vertical-align: top; }
td.comment { font-style: italic; }
div.info { border: 1px solid #999999; background-color: #f5f5f5; padding: 6px; margin: 6px 0; }
</style>
<h1>Sensitive Data Discovery Report</h1>
