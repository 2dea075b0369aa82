{
 "timestamp": "1",
 "ids": [
  "1000000000021",
  "1000000000022"
 ],
 "data": {
  "1000000000021": {
   "bckimageid": "bck5",
   "Orientation": 1,
   "Cliparts": [
    {
     "percHeight": 0.25,
     "percWidth": 0.3,
     "percTop": 0.55,
     "percLeft": 0.35,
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
     "imageid": "clp3",
     "z": 1,
     "focused": false
    }
   ],
   "FancyTexts": [
    {
     "strMessageText": "Be my Valentine",
     "percHeight": 0.2,
     "percWidth": 0.8,
     "percTop": 0.1,
     "percLeft": 0.1,
     "intFontColor": -65536,
     "intFontSize": 28,
     "strFontName": "cursive 1.ttf",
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
  "1000000000022": {
   "bckimageid": "bck5",
   "Orientation": 1,
   "Cliparts": [
    {
     "percHeight": 0.25,
     "percWidth": 0.3,
     "percTop": 0.1,
     "percLeft": 0.1,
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
     "imageid": "clp3",
     "z": 1,
     "focused": false
    },
    {
     "percHeight": 0.25,
     "percWidth": 0.3,
     "percTop": 0.1,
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
     "imageid": "clp3",
     "z": 2,
     "focused": false
    }
   ],
   "FancyTexts": [
    {
     "strMessageText": "With all my love",
     "percHeight": 0.2,
     "percWidth": 0.8,
     "percTop": 0.6,
     "percLeft": 0.1,
     "intFontColor": -1,
     "intFontSize": 26,
     "strFontName": "1.ttf",
     "alignment": 17,
     "rotation": 0,
     "effect": -1,
     "shadow": -1,
     "bold": false,
     "z": 3,
     "focused": false
    }
   ]
  }
 }
}
