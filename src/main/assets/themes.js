{"timestamp": "0", "data": [
  {"category": "birthday", "title": "Birthday", "imgkey": "birthday", "date": "1970-01-01", "tags": "happy birthday party cake wishes"},
  {"category": "newyear", "title": "New Year", "imgkey": "newyear", "date": "2025-01-01", "dur": 2, "tags": "new year celebration fireworks"},
  {"category": "valentine", "title": "Valentine's Day", "imgkey": "valentine", "date": "2025-02-14", "tags": "love romance heart"},
  {"category": "mothersday", "title": "Mother's Day", "imgkey": "mothersday", "date": "2025-05-12", "tags": "mom mother family flowers"},
  {"category": "thanks", "title": "Thanksgiving", "imgkey": "thanks", "date": "2025-11-28", "tags": "thanks gratitude harvest"},
  {"category": "christmas", "title": "Christmas", "imgkey": "christmas", "date": "2025-12-25", "dur": 3, "tags": "xmas santa winter snow"}
]}
