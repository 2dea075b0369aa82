{
 "timestamp": "1",
 "ids": [
  "1000000000011",
  "1000000000012"
 ],
 "data": {
  "1000000000011": {
   "bckimageid": "bck8",
   "Orientation": 2,
   "Cliparts": [
    {
     "percHeight": 0.25,
     "percWidth": 0.3,
     "percTop": 0.5,
     "percLeft": 0.6,
     "transform": [
      1,
      0,
      0,
      0,
      1,
      0,
      0,
      0,
      1
     ],
     "rotation": 0,
     "color": -256,
     "isdark": false,
     "imageid": "clp5",
     "z": 1,
     "focused": false
    }
   ],
   "FancyTexts": [
    {
     "strMessageText": "Best wishes",
     "percHeight": 0.2,
     "percWidth": 0.8,
     "percTop": 0.15,
     "percLeft": 0.1,
     "intFontColor": -1,
     "intFontSize": 28,
     "strFontName": "1.ttf",
     "alignment": 17,
     "rotation": 0,
     "effect": -1,
     "shadow": -1,
     "bold": false,
     "z": 2,
     "focused": false
    }
   ]
  },
  "1000000000012": {
   "bckimageid": "bck2",
   "Orientation": 2,
   "Cliparts": [],
   "FancyTexts": [
    {
     "strMessageText": "Greetings!",
     "percHeight": 0.2,
     "percWidth": 0.8,
     "percTop": 0.4,
     "percLeft": 0.1,
     "intFontColor": -16777216,
     "intFontSize": 28,
     "strFontName": "cursive 1.ttf",
     "alignment": 17,
     "rotation": 0,
     "effect": -1,
     "shadow": -1,
     "bold": true,
     "z": 2,
     "focused": false
    }
   ]
  }
 }
}
