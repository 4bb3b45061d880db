// first fragment
var admFirst = 1;
