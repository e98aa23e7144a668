</font>
</body>
</html>
