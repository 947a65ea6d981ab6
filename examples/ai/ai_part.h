# ai_part.h: included by hello_ai.h; its ai block is generated as well
func partAnswer() int
  return 42
end
>>ai
say hello from the included part
<<
