var admSecond = admFirst + 1
