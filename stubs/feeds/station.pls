[playlist]
NumberOfEntries=2
File1=http://localhost:8765/station.wav
Title1=Mivorio Radio
Length1=-1
File2=http://localhost:8765/talk.wav
Title2=Mivorio Talk
Length2=-1
Version=2
